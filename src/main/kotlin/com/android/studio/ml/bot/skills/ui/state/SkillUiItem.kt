/*
 * Defines what installed skills and catalog entries share in the panel's lists. Alongside it are
 * the enums for a skill's scope, its button's action and the right pane's mode.
 */
package com.android.studio.ml.bot.skills.ui.state

/** What the skills list and the catalog show of a skill. */
sealed interface SkillUiItem {
  val name: String
  val description: String
  val catalogId: String?
  val author: String?
  val activeScope: SkillScopeUiState?
}

/** Where a skill is installed, as the panel shows it: the user's home (global), the project, or bundled with the IDE. */
enum class SkillScopeType {
  /**
   * The controller sorts a skill's instances by this ordinal, so reordering these constants
   * changes which copy a node shows.
   */
  GLOBAL,
  PROJECT,
  BUNDLED,
}

/** What a skill's button does. */
enum class SkillManagementAction {
  INSTALL,
  UNINSTALL,
  DELETE,
}

/** What the right pane of the panel shows. */
enum class SkillPanelViewMode {
  SKILL_DETAILS,
  CATALOG,
}
