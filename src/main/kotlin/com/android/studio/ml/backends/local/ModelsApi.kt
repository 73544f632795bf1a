/*
 * Abstracts the listing of a local model server: models returns ids, and model fetches one id's
 * context length and capabilities. LocalModelApiBuilder.fetchModels calls models once, then model
 * for each id.
 */
package com.android.studio.ml.backends.local

/** Lists the models of a local model server. */
interface ModelsApi {
  interface ModelId {
    val id: String
  }

  interface ModelDetails {
    val id: String
    val contextLength: Int
    val capabilities: List<String>
  }

  suspend fun models(): List<ModelId>

  /** The details of one model, or null if the server does not know it. */
  suspend fun model(modelId: String): ModelDetails?
}
