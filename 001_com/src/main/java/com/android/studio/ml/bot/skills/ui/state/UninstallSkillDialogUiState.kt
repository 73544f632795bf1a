package com.android.studio.ml.bot.skills.ui.state

import androidx.compose.runtime.Immutable
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

/**
 * Immutable UI state for the uninstall-skill dialog.
 *
 * @property skillName           Human-readable skill name.
 * @property locations           Where the skill is present, one entry per folder path; the
 *                               user toggles `isSelected` to choose which to remove.
 * @property isCustomSkill       True when the skill is a custom (user-uploaded) skill.
 */
@Immutable
data class UninstallSkillDialogUiState(
    val skillName: String,
    val locations: PersistentList<UninstallSkillLocationOptionUiState> = persistentListOf(),
    val isCustomSkill: Boolean = false,
)
