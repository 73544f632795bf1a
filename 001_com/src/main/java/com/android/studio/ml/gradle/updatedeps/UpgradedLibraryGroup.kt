package com.android.studio.ml.gradle.updatedeps

/**
 * A UpgradedLibraryGroup is a collection of [UpgradedLibrary]
 * instances that are part of the same changes.
 */
class UpgradedLibraryGroup(): Comparable<UpgradedLibraryGroup> {

  private val _libraries = mutableListOf<UpgradedLibrary>()
  val libraries: List<UpgradedLibrary> = _libraries
  var included: Boolean = true

  fun addLibrary(library: UpgradedLibrary) {
    // Duplicates are detected through UpgradedLibrary.equals, so the same artifact with the same
    // versions is kept once.
    if (!_libraries.contains(library)) _libraries.add(library)
  }

  override fun compareTo(other: UpgradedLibraryGroup): Int {
    // min() throws on an empty group, so both groups need at least one library before they are
    // sorted.
    return libraries.min().compareTo(other.libraries.min())
  }
  override fun toString(): String {
    return "$libraries"
  }
}
