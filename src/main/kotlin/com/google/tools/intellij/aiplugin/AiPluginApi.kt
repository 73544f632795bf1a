/*
 * Sends the code assist calls to a backend whose base address comes from a system property.
 * postToAiBackend builds a JSON POST on the IO dispatcher, and AiPluginApi wraps it for the load
 * and onboard calls, parsing each reply into its model type. A status that is not a success
 * becomes an exception carrying the backend's error, so callers get either a parsed body or a
 * thrown error.
 */
package com.google.tools.intellij.aiplugin

import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.GenericUrl
import com.google.api.client.http.HttpHeaders
import com.google.api.client.http.HttpResponse
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.http.json.JsonHttpContent
import com.google.api.client.json.JsonObjectParser
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistResponse
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserResponse
import com.intellij.openapi.components.Service
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The system property that names the address of the code assist and licence backends; it has no default. */
const val AI_BACKEND_URL_PROPERTY = "sml.aiBackend.url"

/**
 * POSTs [body] as JSON to [path] of the backend named by [AI_BACKEND_URL_PROPERTY]; a refusal throws a
 * [GoogleJsonResponseException] with the backend's error.
 */
internal suspend fun postToAiBackend(path: String, body: Any): HttpResponse = withContext(Dispatchers.IO) {
  // The property is read on every call, so a later change is seen by the next request. An unset
  // property fails as an IOException before any request is built.
  val url = System.getProperty(AI_BACKEND_URL_PROPERTY) ?: throw IOException("No AI backend: -D$AI_BACKEND_URL_PROPERTY is not set")
  val jsonFactory = GsonFactory.getDefaultInstance()
  // The path is appended to the base address as plain text, with no separator added between them.
  val request = NetHttpTransport().createRequestFactory().buildPostRequest(GenericUrl(url + path), JsonHttpContent(jsonFactory, body))
  request.parser = JsonObjectParser(jsonFactory)
  // Turning off the library's own throw lets the check below build the exception from the
  // backend's JSON error body.
  request.throwExceptionOnExecuteError = false
  val response = request.execute()
  if (!response.isSuccessStatusCode) throw GoogleJsonResponseException.from(jsonFactory, response)
  response
}

/** The code assist API: the tiers of the signed-in account, and onboarding to a tier. */
@Service
class AiPluginApi {
  /**
   * The headers are returned along with the parsed body so callers can read per-call values such
   * as the trace ID.
   */
  suspend fun loadCodeAssist(request: LoadCodeAssistRequest): Pair<LoadCodeAssistResponse, HttpHeaders> {
    val response = postToAiBackend("/v1internal:loadCodeAssist", request)
    return response.parseAs(LoadCodeAssistResponse::class.java) to response.headers
  }

  /**
   * The response headers are dropped here; only the parsed body is returned.
   */
  suspend fun onboardUser(request: OnboardUserRequest): OnboardUserResponse =
    postToAiBackend("/v1internal:onboardUser", request).parseAs(OnboardUserResponse::class.java)
}
