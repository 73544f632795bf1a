package com.google.studiobot.ui

/**
 * UI state of a single ACP picker.
 */
data class AcpPickerUiState(
  val isVisible: Boolean = false,
  val label: AcpPickerLabel? = null,
  val items: List<AcpPickerItemUiState> = emptyList(),
  val isLoading: Boolean = false,
)
