package com.android.studio.ml.bot.skills.ui.state

import androidx.compose.runtime.Immutable
import com.google.studiobot.ui.MarkdownUiState
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

/**
 * Represents the entire UI state of the Agent Skill panel.
 *
 * @param skills The identified skills.
 * @param selectedSkill The currently selected skill.
 * @param selectedSkillMarkdownContent The markdown rendering state of the selected skill, if any.
 * @param catalogSkills The collection of skills from the catalog.
 * @param viewMode The active view mode of the panel.
 * @param isCatalogFetching Whether the catalog skills are currently being fetched.
 * @param searchQuery Query string used to filter the skills list.
 * @param catalogSearchQuery Query string used to filter the catalog skills list.
 */
@Immutable
data class SkillPanelUiState(
    val skills: PersistentList<SkillNode> = persistentListOf(),
    val selectedSkill: SkillNode? = null,
    val selectedSkillMarkdownContent: MarkdownUiState? = null,
    val catalogSkills: PersistentList<CatalogSkillNode> = persistentListOf(),
    val viewMode: SkillPanelViewMode = SkillPanelViewMode.SKILL_DETAILS,
    val isCatalogFetching: Boolean = false,
    val searchQuery: String = "",
    val catalogSearchQuery: String = "",
)
