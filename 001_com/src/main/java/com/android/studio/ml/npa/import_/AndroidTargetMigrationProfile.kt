/*
 * Fixed singleton describing the Android migration target: constant labels, one skill category,
 * and a template name taken from a flag.
 */
package com.android.studio.ml.npa.import_

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.gemini.TargetProjectType

@StabilityInferred(parameters = 1)
object AndroidTargetMigrationProfile : TargetMigrationProfile {
    override val projectType = TargetProjectType.ANDROID
    override val displayName = "Standard Android App"
    override val shortDisplayName = "Android"
    override val uiName = "Android"
    override val description = "Generates a single-module Android Jetpack Compose app."

    /**
     * A getter, so every read returns the flag's current value, not one captured at
     * initialization.
     */
    override val templateName: String
        get() = StudioFlags.NPW_AI_STARTER_TEMPLATE.get()

    override val skills: List<MigrationSkillCategory> =
        listOf(MigrationSkillCategory.ANDROID)
}
