package com.android.studio.ml.bot.skills.ui.state

import androidx.compose.runtime.Immutable
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

/**
 * Represents the UI state of the skill scope selector dropdown.
 */
@Immutable
data class SkillScopeDropdownUiState(
  val selectedScopeText: String = "",
  val isMultiScope: Boolean = false,
  val options: PersistentList<SkillScopeOptionUiState> = persistentListOf(),
  val warningMessage: String? = null,
)
