/*
 * Opens a file that a tool call names, at a given line, refreshing the file system first so a
 * newly written file is found.
 */
package com.google.studiobot.controller.actions

import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project

/** Opens a file that a tool call names, at a line of it. */
object NavigateToTargetAction {
  /** Opens [path] in an editor at [line] (from 1; the file's start for 0 or less); nothing when the file is gone. */
  fun navigate(project: Project, path: String, line: Int) {
    val file = findVirtualFile(path, refresh = true, project = project) ?: return
    OpenFileDescriptor(project, file, (line - 1).coerceAtLeast(0), 0).navigate(true)
  }
}
