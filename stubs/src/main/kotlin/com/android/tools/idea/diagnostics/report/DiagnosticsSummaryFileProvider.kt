// Stand-in for the Android IDE's diagnostics bundle (com.android.tools.idea.diagnostics.report):
// the extension point where plug-ins list files for it, and the host's Help > Collect Logs, which
// zips the listed files that are present into the log folder and names the zip in a notification.
package com.android.tools.idea.diagnostics.report

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A file for the diagnostics bundle: where it is, and its path in the bundle. */
data class FileInfo(val source: Path, val destination: Path)

interface DiagnosticsSummaryFileProvider {
  fun getName(): String

  fun getFiles(project: Project?): List<FileInfo>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<DiagnosticsSummaryFileProvider> =
      ExtensionPointName.create("com.android.tools.idea.diagnostics.diagnosticsSummaryFileProvider")
  }
}

class CollectLogsAction : AnAction("Collect Logs") {
  override fun actionPerformed(e: AnActionEvent) {
    val files =
      DiagnosticsSummaryFileProvider.EP_NAME.extensionList
        .flatMap { provider -> provider.getFiles(e.project).map { provider.getName() to it } }
        .filter { Files.isRegularFile(it.second.source) }
    val zip = Paths.get(PathManager.getLogPath(), "diagnostics-${System.currentTimeMillis()}.zip")
    Files.createDirectories(zip.parent)
    ZipOutputStream(Files.newOutputStream(zip)).use { out ->
      for ((name, file) in files) {
        out.putNextEntry(ZipEntry("$name/${file.destination}"))
        Files.copy(file.source, out)
        out.closeEntry()
      }
    }
    Notification("Diagnostics", "Logs collected", "${files.size} files in $zip", NotificationType.INFORMATION).notify(e.project)
  }
}
