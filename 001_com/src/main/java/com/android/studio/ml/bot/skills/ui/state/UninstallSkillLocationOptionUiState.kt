package com.android.studio.ml.bot.skills.ui.state

import androidx.compose.runtime.Immutable

/**
 * One row inside the uninstall-skill dialog. Represents a location where the skill is
 * currently installed and that the user can choose to remove.
 *
 * @property folderPath   Filesystem path of the skills folder.
 * @property label        Human-readable scope title.
 * @property description  Optional second-line text shown under the label.
 * @property isSelected   Whether the user has checked this row. Defaults to `true`.
 */
@Immutable
data class UninstallSkillLocationOptionUiState(
    val folderPath: String,
    val label: String,
    val description: String? = null,
    val isSelected: Boolean = true,
)
