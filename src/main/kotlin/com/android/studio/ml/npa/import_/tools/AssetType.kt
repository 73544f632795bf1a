/*
 * Enumerates the asset kinds a migration query can filter by.
 */
package com.android.studio.ml.npa.import_.tools

/** The kind of a migrated asset: an image, a color or a string; UNDEFINED matches any in a query. */
enum class AssetType {
  IMAGE,
  COLOR,
  STRING,
  UNDEFINED,
}
