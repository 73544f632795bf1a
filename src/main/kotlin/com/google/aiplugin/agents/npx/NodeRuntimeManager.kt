/*
 * Finds the npx launcher of a Node.js installed on the machine, and copies folder trees with
 * symbolic links kept as links. The service is app-wide. The PATH is scanned anew on each call,
 * and a missing npx ends the call with an IllegalStateException.
 */
package com.google.aiplugin.agents.npx

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.EnvironmentUtil
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.relativeTo

/** The Node.js runtime that runs agents published as npm packages (through npx). */
@Service(Service.Level.APP)
class NodeRuntimeManager {
  /** The npx of the Node.js installed on this machine, found on the PATH. */
  fun getOrProvisionLatestNpxPath(progressIndicator: ProgressIndicator?): Path {
    progressIndicator?.text = "Looking for Node.js..."
    val names = if (SystemInfo.isWindows) listOf("npx.cmd", "npx.exe", "npx") else listOf("npx")
    // PATH order decides: with PATH /a:/b and npx only in /b, /b/npx is returned. Blank entries
    // are skipped.
    return EnvironmentUtil.getValue("PATH").orEmpty().split(File.pathSeparatorChar).filter { it.isNotBlank() }
      .flatMap { dir -> names.map { File(dir, it).toPath() } }
      .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
      ?: error("npx was not found on the PATH; install Node.js to use agents published as npm packages")
  }

  companion object {
    fun getInstance(): NodeRuntimeManager = service()

    /** Copies the tree [source] into [target], keeping symbolic links as links. */
    fun copyDirPreservingSymlinks(source: Path, target: Path) {
      Files.walk(source).use { paths ->
        for (path in paths) {
          val dest = target.resolve(path.relativeTo(source).toString())
          when {
            Files.isSymbolicLink(path) -> {
              // createSymbolicLink fails on an existing dest, so that is deleted first. The link
              // target is copied as read.
              Files.deleteIfExists(dest)
              Files.createSymbolicLink(dest, Files.readSymbolicLink(path))
            }
            // Files.walk yields each folder before its contents, starting at source, so parents
            // exist before files are copied into them.
            Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) -> Files.createDirectories(dest)
            else -> Files.copy(path, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
          }
        }
      }
    }
  }
}
