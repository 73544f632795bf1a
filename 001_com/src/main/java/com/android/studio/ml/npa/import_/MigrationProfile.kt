package com.android.studio.ml.npa.import_

/** Defines a type of migration profile (e.g., an iOS project). */
sealed interface MigrationProfile {
  /** A user-facing display name for this project type. */
  val displayName: String

  /** Explanation of what this profile represents. */
  val description: String

  /** Additional skills used for this profile's migration. */
  val skills: List<MigrationSkillCategory>
}
