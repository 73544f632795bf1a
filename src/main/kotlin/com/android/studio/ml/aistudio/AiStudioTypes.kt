/*
 * Describes the JSON shapes of the Gemini API, read and written with one shared Gson. A message
 * has a role and parts, and each part holds text, a thought flag and signature, a function call,
 * or inline data. A separate type holds one page of listed models. The Kotlin name
 * inlineDataInResponse maps to the JSON key "inlineData".
 */
package com.android.studio.ml.aistudio

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.google.studiobot.datamodel.models.ModelConfig

/** The Gemini API's JSON reader and writer. */
internal val gson: Gson = Gson()

/** A message of the Gemini API: its role and parts. */
data class Message(
  @SerializedName("role") val role: String? = null,
  @SerializedName("parts") val parts: List<Part>? = null,
) {
  // Every field is nullable because a part usually sets only one. Gson leaves absent keys null
  // and, by default, leaves null fields out when writing.
  data class Part(
    @SerializedName("text") val text: String? = null,
    @SerializedName("thought") val thought: Boolean? = null,
    @SerializedName("thoughtSignature") val thoughtSignature: String? = null,
    @SerializedName("functionCall") val functionCall: FunctionCall? = null,
    @SerializedName("inlineData") val inlineDataInResponse: InlineData? = null,
  )

  // args is null when the call carries no arguments.
  data class FunctionCall(@SerializedName("name") val name: String, @SerializedName("args") val args: JsonObject?)

  /** Base64 [data] of type [mimeType]. */
  data class InlineData(@SerializedName("mimeType") val mimeType: String, @SerializedName("data") val data: String)
}

/** One page of the Gemini API's models, and the token of the next. */
data class ListModelsResponse(val models: List<ModelConfig>, val nextPageToken: String?)
