// Stand-in for the Android IDE's hand-off of a new project to its AI plug-in: the extension point the new-project wizard
// calls once it has written and opened a project whose entry asked for an agent (a prompt, or an import).
package com.android.tools.idea.npw

import com.android.tools.idea.npw.model.NewProjectModel
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface NewProjectAgentHandoff {
  /** The wizard created and opened [project] from [model]. */
  fun onProjectCreated(project: Project, model: NewProjectModel)

  companion object {
    @JvmField val EP_NAME = ExtensionPointName.create<NewProjectAgentHandoff>("com.android.tools.idea.npw.newProjectAgentHandoff")
  }
}
