/*
 * Reads model metadata from an LM Studio server through the given HttpClient, whose base URL
 * resolves these relative paths. Both calls fetch the body as a String and parse it themselves.
 */
package com.android.studio.ml.backends.local.lmstudio

import com.android.studio.ml.backends.local.ModelsApi
import com.intellij.openapi.diagnostic.Logger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

class LmStudioModelsImpl(val httpClient: HttpClient): ModelsApi {

    override suspend fun models(): List<LmStudioModel> {
        return httpClient
            .get("api/v0/models")
            .body<String>().let(LmStudioModelListResponse::fromJson).data
            .filter { it.type in listOf("llm", "vlm") }
    }

    override suspend fun model(modelId: String): LmStudioModel? {
        return try {
            httpClient
                .get("/api/v0/models/$modelId")
                .body<String>().let(LmStudioModel::fromJson)
        } catch (ex: Exception) {
            val logger = Logger.getInstance(LmStudioModelsImpl::class.java)
            logger.warn("Error while fetching model details", ex)
            null
        }
    }
}
