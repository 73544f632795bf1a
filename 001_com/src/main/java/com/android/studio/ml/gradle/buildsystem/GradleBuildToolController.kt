/*
 * A payload controller whose onHidden only calls the default behaviour.
 */
package com.android.studio.ml.gradle.buildsystem

import com.google.studiobot.ui.api.PayloadController

class GradleBuildToolController : PayloadController {
  override fun onHidden() {
    super.onHidden()
  }
}
