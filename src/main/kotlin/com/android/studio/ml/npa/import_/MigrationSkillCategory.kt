/*
 * Maps each bundled skill group to its folder name; FOLDER_NAMES collects all six names for
 * membership checks on folders.
 */
package com.android.studio.ml.npa.import_

/** A group of bundled migration skills, kept in the folder [folderName] under `/uiToolsSkills`. */
enum class MigrationSkillCategory(val folderName: String) {
  COMMON("common"),
  ANDROID("android"),
  KMP("kmp"),
  IOS("ios"),
  FLUTTER("flutter"),
  REACT_NATIVE("react_native");

  companion object {
    val FOLDER_NAMES: Set<String> = entries.map { it.folderName }.toSet()
  }
}
