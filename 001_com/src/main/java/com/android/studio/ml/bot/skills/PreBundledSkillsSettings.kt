package com.android.studio.ml.bot.skills

import com.google.studiobot.agentsdk.skills.SkillsSettings
import kotlinx.coroutines.flow.StateFlow

/**
 * Abstraction interface for the settings related to pre-bundled skills. Does not override all
 * properties of [SkillsSettings], since this is meant to be specific for pre-bundled skills.
 */
interface PreBundledSkillsSettings {
  /**
   * Read through .value by the migration to decide whether catalog skills get installed.
   */
  val enablePreBundledSkills: StateFlow<Boolean>

  fun setEnablePreBundledSkills(enabled: Boolean)

  /**
   * Once true, the migration activity returns early and never reinstalls catalog skills.
   */
  val hasMigratedOffOfPreBundledSkills: StateFlow<Boolean>

  fun setHasMigratedOffOfPreBundledSkills(migrated: Boolean)

  companion object {
    /** Returns the instance of [PreBundledSkillsSettings]. */
    fun getInstance(): PreBundledSkillsSettings =
      SkillsSettings.getInstance() as? PreBundledSkillsSettings
        ?: error("SkillsSettings must implement PreBundledSkillsSettings in Android Studio")
  }
}
