// Stand-in for the Android IDE's context-sharing setting: whether the IDE lets the AI plug-in send a
// project's code to a model. The stand-in host reads it from -Dstandin.contextSharing (default true).
package com.android.tools.idea.studiobot.configuration

import com.intellij.openapi.project.Project

object ContextSharingSettingsProvider {
  @JvmStatic
  fun isContextSharingAllowed(project: Project): Boolean = System.getProperty("standin.contextSharing", "true").toBoolean()
}
