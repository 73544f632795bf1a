/*
 * Names the two kinds of picture the image tool can be asked to produce.
 */
package com.android.studio.ml.npa.tools

/** What `generate_image` makes: an image the app shows (a drawable), or a mockup of the app's screens. */
enum class ImageType {
  APP_RESOURCE,
  UI_DESIGN,
}
