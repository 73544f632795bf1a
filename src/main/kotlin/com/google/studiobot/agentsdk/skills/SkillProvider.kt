/*
 * Lets IDE features contribute skills through an extension point. getSkills loads a provider's
 * skills and may suspend, and isBundledSkillsPath marks their files, which PermissionChecker lets
 * agents read without asking.
 */
package com.google.studiobot.agentsdk.skills

import com.google.studiobot.datamodel.skills.Skill
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Skills bundled with a feature of the IDE. */
interface SkillProvider {
  suspend fun getSkills(project: Project): List<Skill>

  /** Whether [absolutePath] is a file of this provider's bundled skills, which agents may read. */
  fun isBundledSkillsPath(absolutePath: String): Boolean

  companion object {
    val EP_NAME: ExtensionPointName<SkillProvider> = ExtensionPointName.create("com.android.sml.skillProvider")

    /** Whether a registered provider bundles the file at [absolutePath]. */
    fun isBundledSkillsFile(absolutePath: String): Boolean = EP_NAME.extensionList.any { it.isBundledSkillsPath(absolutePath) }
  }
}
