/*
 * Defines what tool-call payloads expose about the files a call touched: paths for linking, a
 * single-file edit with its diff and first changed line, or per-file results for several files. An
 * edit's analysis outcome is split into issues introduced, fixed and still present.
 */
package com.google.studiobot.agentsdk.tools

import com.android.tools.idea.studiobot.DiffInfo
import com.google.aiplugin.agents.tools.write.FileEditResult
import com.intellij.openapi.project.Project
import java.io.File

/** A payload that names the files its call read or changed, so that they can be linked in the conversation. */
interface PathProviderPayload {
  /**
   * Suspending, so implementations may do file lookups before answering.
   */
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

  /** What the file's analysis found after the edit, when it ran. */
  val criticResult: CriticResult?
    get() = null
}

/** The payload of a call that changed several files: one result per file. */
interface MultiFileEditToolPayload {
  val fileEdits: List<FileEditResult>
}

/** The issues an edited file's analysis found: those the edit brought in, those it fixed and those still there. */
data class CriticResult(
  val introduced: List<CriticIssue>,
  val fixed: List<CriticIssue>,
  val stillPresent: List<CriticIssue>,
  val summaryText: String? = null,
)

/** An issue the analysis of a file found, at [line] (from 1; 0 when unknown). */
data class CriticIssue(val severity: CriticSeverity, val line: Int, val description: String)

enum class CriticSeverity {
  ERROR,
  WARNING,
}
