/*
 * Starts the quota service once IDE application initialization completes.
 */
package com.android.studio.ml.backends.aicode

import com.intellij.ide.ApplicationInitializedListener

class AiCodeQuotaInitializationListener : ApplicationInitializedListener {
  override suspend fun execute() {
    AiCodeQuotaService.getInstance().start()
  }
}
