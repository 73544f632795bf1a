package com.google.studiobot.agentsdk.models

/** A model offered for a feature: its id and the name shown for it. */
data class ModelInfo(val modelId: ModelId, val displayName: String)
