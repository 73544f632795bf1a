package com.android.studio.ml.aida

/** The AIDA backend, which answers requests of signed-in users; its OAuth scopes are asked for at sign-in. */
object AidaEndpoint {
  val AIDA_SCOPES: List<String> = listOf("https://www.googleapis.com/auth/cloud-platform")
}
