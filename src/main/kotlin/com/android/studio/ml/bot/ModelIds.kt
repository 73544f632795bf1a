package com.android.studio.ml.bot

import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.datamodel.models.ModelConfig

/** The id of the model of [config]. */
fun getId(config: ModelConfig): ModelId = ModelId.getId(config)

/** The id of the model of this config. */
@JvmName("getIdOfConfig")
fun ModelConfig.getId(): ModelId = getId(this)
