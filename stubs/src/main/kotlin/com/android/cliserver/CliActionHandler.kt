// Stand-in for the Android CLI server's handlers (com.android.cliserver): the IDE hands a command of the CLI
// to the handler registered on this extension point for its type, with the request's bytes.
package com.android.cliserver

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface CliActionHandler {
  val type: Int

  fun handle(projectLookup: () -> Project, request: ByteArray): ByteArray

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<CliActionHandler> = ExtensionPointName.create("com.android.cliserver.cliActionHandler")
  }
}
