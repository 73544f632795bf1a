/*
 * Turns backend failures into messages for the user. It also supplies small helpers for backend
 * calls: the metadata sent about the IDE, and a Cloud project made from a bare ID.
 */
package com.google.tools.intellij.aiplugin.util

import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.services.cloudcode_pa.v1internal.model.ClientMetadata
import com.google.cloud.tools.intellij.project.CloudProject

/** A backend's error as shown to the user: its message, with the trace ID when there is one. */
data class AiPluginError(val message: String, val traceId: String?) {
  /**
   * With message "Denied" and trace ID "abc" this gives "Denied (trace ID: abc)". Without a trace
   * ID the message stands alone.
   */
  fun formatErrorMessage(): String = if (traceId == null) message else "$message (trace ID: $traceId)"
}

/**
 * Takes the first value present among the error body's message, the HTTP status text and finally
 * "HTTP " plus the code, as in "HTTP 403".
 */
fun fromGoogleJsonResponseException(response: GoogleJsonResponseException, traceId: String?): AiPluginError =
  AiPluginError(response.details?.message ?: response.statusMessage ?: "HTTP ${response.statusCode}", traceId)

/** What the backend is told about the IDE that calls it. */
object PluginInfoUtil {
  // Only the IDE type is filled in; every other field of the metadata is left unset.
  fun buildClientMetadata(): ClientMetadata =
    ClientMetadata().apply { ideType = "ANDROID_STUDIO" }
}

/** The project of [projectId] (its name unknown, so the ID stands for it), or null for none. */
fun cloudProjectFromProjectId(projectId: String?): CloudProject? = projectId?.let { CloudProject(it, it) }
