/*
 * Registers as an application-initialized listener so admin-control syncing starts once the IDE
 * has finished starting.
 */
package com.android.studio.ml.backends.baicode.admincontrols

import com.intellij.ide.ApplicationInitializedListener

class AdminControlsInitializationListener : ApplicationInitializedListener {
  /** Starts syncing the enterprise admin controls once the application has initialized. */
  override suspend fun execute() {
    AdminControlsSyncService.getInstance().initialize()
  }
}
