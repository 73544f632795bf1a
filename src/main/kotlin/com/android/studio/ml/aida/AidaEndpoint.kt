/*
 * Holds the OAuth scopes the AIDA backend needs and a blocking gRPC stub for it. A new stub is
 * made on each read, over the model backend's authorized channel.
 */
package com.android.studio.ml.aida

import com.android.studio.ml.backends.aicode.AiCodeEndpoint
import com.google.labs.aida.proto.AidaServiceGrpc

/** The AIDA backend, which answers requests of signed-in users; its OAuth scopes are asked for at sign-in. */
object AidaEndpoint {
  /**
   * The scopes requested at sign-in for AIDA calls.
   */
  val AIDA_SCOPES: List<String> = listOf("https://www.googleapis.com/auth/cloud-platform")

  /** The backend's AIDA calls, on the model backend's channel with the user's token. */
  val aidaService: AidaServiceGrpc.AidaServiceBlockingStub
    get() = AidaServiceGrpc.newBlockingStub(AiCodeEndpoint.getInstance().authorized)
}
