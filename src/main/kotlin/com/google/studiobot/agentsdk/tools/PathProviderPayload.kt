package com.google.studiobot.agentsdk.tools

import com.android.tools.idea.studiobot.DiffInfo
import com.intellij.openapi.project.Project
import java.io.File

/** A payload that names the files its call read or changed, so that they can be linked in the conversation. */
interface PathProviderPayload {
  suspend fun getPaths(project: Project): List<File>
}

/** The payload of a call that changed one file: the file, its diff, and where the change starts. */
interface FileEditToolPayload<T> : ToolCallPayload<T> {
  val absolutePath: String
  val displayFileName: String?
  val diffInfo: DiffInfo?
  val isNewFile: Boolean
  val isDeletion: Boolean?

  /** The first changed line, from 1. */
  val firstEditLine: Int
}
