// Stand-in for the Android IDE's entry point to its AI plug-in (com.android.tools.idea.studiobot):
// the service the IDE asks whether AI is available and whether a project's context may be shared.
package com.android.tools.idea.studiobot

import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

interface StudioBot {
  fun isAvailableFlow(): StateFlow<Boolean>

  fun isAvailable(): Boolean

  fun isContextAllowed(project: Project): Boolean

  fun aiExcludeService(project: Project): AiExcludeService

  companion object {
    @JvmStatic fun getInstance(): StudioBot = com.intellij.openapi.application.ApplicationManager.getApplication().getService(StudioBot::class.java)
  }
}

/** Tells which files must not be sent to a model. */
interface AiExcludeService {
  fun isFileExcluded(file: com.intellij.openapi.vfs.VirtualFile): Boolean
}
