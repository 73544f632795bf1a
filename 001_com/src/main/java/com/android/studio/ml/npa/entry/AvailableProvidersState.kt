package com.android.studio.ml.npa.entry

/**
 * Encapsulates the information about the available providers and the relevant information related
 * to it.
 */
data class AvailableProvidersState(
  val hasAvailableModels: Boolean,
  val isModelProviderAiStudio: Boolean,
)
