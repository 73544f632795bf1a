/*
 * Defines the closed set of skill panel events, each carrying only the data its action needs;
 * because the interface is sealed, a `when` over it without `else` must list every case.
 */
package com.android.studio.ml.bot.skills.ui.state

import java.nio.file.Path

sealed interface SkillPanelEvent {
  data class SelectSkill(val node: SkillNode) : SkillPanelEvent

  data class OpenFile(val file: SkillFileNode.File) : SkillPanelEvent

  /**
   * Carries the full set of expanded paths rather than one toggled path.
   */
  data class SetExpandedDirectories(val paths: Set<Path>) : SkillPanelEvent

  data class ToggleSkill(val node: SkillNode) : SkillPanelEvent

  data class SelectSkillScopeOption(val node: SkillNode, val scope: SkillScopeType) :
      SkillPanelEvent

  data class UninstallSkill(val node: SkillNode) : SkillPanelEvent

  data object UploadSkill : SkillPanelEvent

  data object BrowseCatalog : SkillPanelEvent

  /**
   * Without an explicit scope, the install targets GLOBAL.
   */
  data class InstallCatalogSkill(
    val node: CatalogSkillNode,
    val targetScope: SkillScopeType = SkillScopeType.GLOBAL,
  ) : SkillPanelEvent

  data class UninstallCatalogSkill(val node: CatalogSkillNode) : SkillPanelEvent

  data object LearnHowToCreateSkill : SkillPanelEvent

  data class SearchQueryChanged(val query: String) : SkillPanelEvent

  data class CatalogSearchQueryChanged(val query: String) : SkillPanelEvent
}
