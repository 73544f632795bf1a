/*
 * Maps LM Studio's model JSON onto the shared model interfaces: Gson fills the nullable raw fields
 * by their serialized names, and the overriding getters turn a missing value into 0 or an empty
 * list, so contextLength and capabilities never come back null.
 */
package com.android.studio.ml.backends.local.lmstudio

import com.android.studio.ml.backends.local.ModelsApi
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/** A model as LM Studio's REST API (api/v0) describes it. */
data class LmStudioModel(
  override val id: String,
  val type: String?,
  @SerializedName("max_context_length") val maxContextLength: Int?,
  @SerializedName("capabilities") private val capabilityList: List<String>?,
) : ModelsApi.ModelId, ModelsApi.ModelDetails {
  override val contextLength: Int get() = maxContextLength ?: 0

  override val capabilities: List<String> get() = capabilityList.orEmpty()

  companion object {
    fun fromJson(json: String): LmStudioModel = Gson().fromJson(json, LmStudioModel::class.java)
  }
}

/**
 * Wraps a model list, whose models sit under the JSON key data.
 */
data class LmStudioModelListResponse(val data: List<LmStudioModel>) {
  companion object {
    fun fromJson(json: String): LmStudioModelListResponse = Gson().fromJson(json, LmStudioModelListResponse::class.java)
  }
}
