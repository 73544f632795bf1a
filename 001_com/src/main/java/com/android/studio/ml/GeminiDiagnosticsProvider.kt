/*
 * Lists four log files from the IDE log directory for the diagnostics summary report, grouped
 * under "Gemini Logs".
 */
package com.android.studio.ml

import com.android.tools.idea.diagnostics.report.DiagnosticsSummaryFileProvider
import com.android.tools.idea.diagnostics.report.FileInfo
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import java.nio.file.Paths

class GeminiDiagnosticsProvider : DiagnosticsSummaryFileProvider {

  override fun getName() = "Gemini Logs"

  /**
   * Paths are rebuilt on every call, project is ignored, and all four entries are returned whether
   * or not each file exists.
   */
  override fun getFiles(project: Project?): List<FileInfo> {
    val geminiBackendLog = Paths.get(PathManager.getLogPath(), "gemini-backend.log")
    val gemmaRuntimeLog = Paths.get(PathManager.getLogPath(), LLAMA_CPP_LOG_FILE_NAME)
    val acpLog = Paths.get(PathManager.getLogPath(), "acp.log")
    val acpRolledLog = Paths.get(PathManager.getLogPath(), "acp.1.log")
    // Each file is labeled by its bare file name.
    return listOf(
        FileInfo(geminiBackendLog, geminiBackendLog.fileName),
        FileInfo(gemmaRuntimeLog, gemmaRuntimeLog.fileName),
        FileInfo(acpLog, acpLog.fileName),
        FileInfo(acpRolledLog, acpRolledLog.fileName),
    )
  }

  companion object {
    /**
     * A compile-time constant, so other code can name the same log file.
     */
    const val LLAMA_CPP_LOG_FILE_NAME: String = "llama-server.log"
  }
}
