package com.android.studio.ml.bot.skills.ui.state

import androidx.compose.runtime.Immutable

/**
 * Represents the scope of a skill for Compose rendering.
 */
@Immutable
data class SkillScopeUiState(
  val type: SkillScopeType,
  val displayName: String,
  val folderPath: String? = null,
  val isBundled: Boolean = false,
)
