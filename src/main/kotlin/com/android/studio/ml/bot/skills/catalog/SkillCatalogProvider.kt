/*
 * Defines the contract for installable skill catalogs and the extension point they are found on.
 * SkillFetcherService adds one provider per catalog to this point at runtime.
 */
package com.android.studio.ml.bot.skills.catalog

import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.Skill
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** Names a skill catalog. */
typealias CatalogId = String

/** A catalog of skills the user can install. */
interface SkillCatalogProvider {
  /**
   * For catalogs added by SkillFetcherService, this is the repository id, such as android.
   */
  val catalogId: CatalogId

  /** The catalog's skills. */
  suspend fun getDiscoverableSkills(project: Project): List<Skill>

  /** Copies the catalog's skill [skillName] into [scope]'s skills folder. */
  suspend fun installCatalogSkill(project: Project, skillName: String, scope: ConfigScope)

  companion object {
    val EP_NAME: ExtensionPointName<SkillCatalogProvider> = ExtensionPointName.create("com.android.sml.skillCatalogProvider")
  }
}
