package com.android.studio.ml.bot.skills.ui.state

import androidx.compose.runtime.Immutable
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

/**
 * Immutable UI state for the upload-skill scope picker dialog.
 *
 * @property sourcePathDisplay User-facing (pre-formatted) path of the source folder the user
 *                             is uploading.
 * @property options           Ordered list of scope rows.
 * @property initialScope      Scope type pre-selected when the dialog opens. Defaults to
 *                             [SkillScopeType.GLOBAL].
 */
@Immutable
data class UploadSkillDialogUiState(
    val sourcePathDisplay: String,
    val options: PersistentList<UploadSkillScopeOptionUiState> = persistentListOf(),
    val initialScope: SkillScopeType = SkillScopeType.GLOBAL,
)
