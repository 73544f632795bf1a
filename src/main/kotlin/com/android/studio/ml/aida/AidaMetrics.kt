/*
 * Sends client events to the AIDA backend. Callers check isAidaAnalyticsEnabled first, since only
 * a signed-in user's token reaches the backend. The send then runs asynchronously, and failures
 * only go to the log. toEditType maps an action by name, so every ActionType name must match an
 * EditType name; otherwise valueOf throws IllegalArgumentException.
 */
package com.android.studio.ml.aida

import com.android.studio.ml.Authenticator
import com.android.studio.ml.metrics.ActionType
import com.google.labs.aida.proto.EditType
import com.google.labs.aida.proto.RegisterClientEventRequest
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CompletableFuture

/** Sends client events, such as what the user did with completions, to the AIDA backend. */
object AidaMetrics {
  private val LOG = Logger.getInstance(AidaMetrics::class.java)

  /** Events go to the backend only for a signed-in user, whose token the backend takes. */
  fun isAidaAnalyticsEnabled(): Boolean = Authenticator.current().isAuthorized()

  /** Sends [request] off the caller's thread; a failure is logged, not thrown. */
  fun sendRegisterClientEventRequest(request: RegisterClientEventRequest) {
    // runAsync runs on the common fork-join pool, so the caller returns before the blocking call.
    // Nothing waits on the returned future.
    CompletableFuture.runAsync {
      try {
        // Each send reads aidaService, so it uses a new stub.
        AidaEndpoint.aidaService.registerClientEvent(request)
      } catch (e: Exception) {
        // The event is dropped after logging; it is not retried.
        LOG.warn("Could not send the AIDA client event", e)
      }
    }
  }
}

/** The backend's name for the action. */
fun ActionType.toEditType(): EditType = EditType.valueOf(name)
