/*
 * Exposes the names of the skills the user turned off as a state flow; any name not in the set,
 * even one never seen, counts as enabled.
 */
package com.google.studiobot.agentsdk.skills

import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.flow.StateFlow

/** Which skills the user turned off; agents get only the enabled ones. */
interface SkillsSettings {
  val disabledSkills: StateFlow<Set<String>>

  fun setSkillEnabled(skillName: String, enabled: Boolean)

  fun isSkillEnabled(skillName: String): Boolean = skillName !in disabledSkills.value

  companion object {
    fun getInstance(): SkillsSettings = ApplicationManager.getApplication().getService(SkillsSettings::class.java)
  }
}
