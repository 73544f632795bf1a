package com.android.studio.ml.bot.skills.ui.state

import androidx.compose.runtime.Immutable

/**
 * Immutable UI state for a single selectable row in the upload-skill scope picker dialog.
 *
 * @property type        The scope this row represents.
 * @property title       The option's primary label.
 * @property description Optional text shown next to the title; `null` when absent.
 */
@Immutable
data class UploadSkillScopeOptionUiState(
    val type: SkillScopeType,
    val title: String,
    val description: String? = null,
)
