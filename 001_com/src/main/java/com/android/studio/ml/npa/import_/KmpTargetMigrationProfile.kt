/*
 * Declares the Kotlin Multiplatform target as fixed values on a singleton: labels for display, the
 * starter template name used to generate the project, and the KMP skill category passed to
 * migration.
 */
package com.android.studio.ml.npa.import_

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.idea.gemini.TargetProjectType

@StabilityInferred(parameters = 1)
object KmpTargetMigrationProfile : TargetMigrationProfile {
  override val projectType: TargetProjectType = TargetProjectType.KMP
  override val displayName: String = "Kotlin Multiplatform (KMP) App"
  override val shortDisplayName: String = "KMP"
  override val uiName: String = "Kotlin Multiplatform"
  override val description: String = "Generates a shared library module and an Android Jetpack Compose app."

  override val templateName: String = "KMP AI Starter"
  override val skills: List<MigrationSkillCategory> = listOf(MigrationSkillCategory.KMP)
}
