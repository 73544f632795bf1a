package com.google.studiobot.ui

/**
 * UI state of the ACP config option pickers.
 */
data class AcpConfigOptionsUiState(
  val isVisible: Boolean = false,
  val modelPickerState: AcpPickerUiState = AcpPickerUiState(),
  val auxiliaryConfigPickerState: AcpPickerUiState = AcpPickerUiState(),
)
