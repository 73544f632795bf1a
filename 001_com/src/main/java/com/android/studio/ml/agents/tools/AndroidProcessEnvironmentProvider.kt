package com.android.studio.ml.agents.tools

import com.android.tools.idea.flags.StudioFlags
import com.google.studiobot.agentsdk.permissions.AndroidPathProvider
import com.google.studiobot.agentsdk.utils.ProcessEnvironmentProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SystemInfo
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Android implementation of [ProcessEnvironmentProvider] that provides environment variables for
 * Android processes.
 *
 * It adds:
 * 1. Bundled `android-cli` binary directory to `PATH` (to expose the binary to all child processes)
 * 2. `ANDROID_USER_HOME` environment variable.
 * 3. `ANDROID_HOME` and adds the SDK `platform-tools` folder to the `PATH` to be exposed to CLI tools.
 */
class AndroidProcessEnvironmentProvider(
  private val getAndroidCliPath: () -> Path? = { AndroidCliPathResolver.getAndroidCliPath() }
) : ProcessEnvironmentProvider {

  // Adds entries to env in place; each PATH addition is skipped if the directory is already
  // listed.
  override fun populateEnvironment(env: MutableMap<String, String>, project: Project?) {
    if (StudioFlags.ENABLE_BUNDLED_ANDROID_CLI_IN_AGENT.get()) {
      // PATH lists directories, so the binary's parent folder is added, and only if it exists.
      getAndroidCliPath()?.parent?.let { cliDir ->
        if (Files.exists(cliDir)) {
          appendToPath(env, cliDir.toAbsolutePath().toString())
        }
      }
    }

    // Add ANDROID_USER_HOME
    env["ANDROID_USER_HOME"] = AndroidPathProvider.getAndroidHome().absolutePath

    // Add ANDROID_HOME and Android platform tools
    val projectDir = project?.basePath?.let { File(it) }
    // Without an SDK path neither ANDROID_HOME nor platform-tools is set.
    AndroidPathProvider.getSdkPath(project, projectDir)?.let { sdkPath ->
      env["ANDROID_HOME"] = sdkPath.absolutePath

      val platformToolsDir = sdkPath.resolve("platform-tools")
      if (platformToolsDir.exists()) {
        appendToPath(env, platformToolsDir.absolutePath)
      }
    }
  }

  private fun appendToPath(env: MutableMap<String, String>, dirPath: String) {
    // Case-insensitive lookup of the PATH key
    val pathKey = env.keys.find { it.equals("PATH", ignoreCase = true) } ?: "PATH"
    val currentPath = env[pathKey] ?: ""
    val separator = File.pathSeparator
    val pathElements = currentPath.split(separator).filter { it.isNotEmpty() }

    // Check if path already exists to prevent duplicates
    if (pathElements.any { it.equals(dirPath, ignoreCase = SystemInfo.isWindows) }) {
      return // Already exists
    }

    // For example, "/usr/bin:" plus "/sdk/platform-tools" becomes "/usr/bin:/sdk/platform-tools"
    // with no doubled separator.
    env[pathKey] =
      if (currentPath.isEmpty()) {
        dirPath
      } else {
        // Only append separator if it's not already ending in it
        val sep = if (currentPath.endsWith(separator)) "" else separator
        "$currentPath$sep$dirPath"
      }
  }
}
