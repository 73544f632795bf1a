package com.android.studio.ml

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger

/**
 * A disposable service that logs when it is initialized and when it is disposed.
 */
@Service
class ModelProviderDisposable : Disposable {
  /**
   * The logger is keyed to this class, so these debug lines show only when debug logging is on for
   * it.
   */
  private val logger = Logger.getInstance(ModelProviderDisposable::class.java)

  init {
    logger.debug("${javaClass.simpleName} is being initialized")
  }

  /**
   * This only logs; the service holds no resources of its own to release.
   */
  override fun dispose() {
    logger.debug("${javaClass.simpleName} is being disposed")
  }
}
