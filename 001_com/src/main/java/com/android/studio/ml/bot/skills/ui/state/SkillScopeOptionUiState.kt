package com.android.studio.ml.bot.skills.ui.state

import androidx.compose.runtime.Immutable

/**
 * Represents the UI state of a single skill scope selection option.
 */
@Immutable
data class SkillScopeOptionUiState(
  val type: SkillScopeType,
  val title: String,
  val description: String? = null,
  val isSelected: Boolean = false,
  val isEnabled: Boolean = true,
)
