/*
 * Decides whether a React Native project root is a monorepo and finds its package folders. It uses
 * the package.json workspaces field, the known workspace tool files, or default globs. The
 * VirtualFile overloads work through java.io.File paths.
 */
package com.android.studio.ml.npa.tools

import com.google.gson.JsonParser
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/** A React Native project's workspace: its Expo config files, and the packages of a monorepo root. */
object ReactNativeWorkspaceUtils {
  val EXPO_CONFIG_FILENAMES = listOf("app.config.js", "app.config.ts")

  /**
   * Any of these files beside package.json marks a monorepo, even when package.json declares no
   * workspaces.
   */
  private val WORKSPACE_FILES = listOf("lerna.json", "pnpm-workspace.yaml", "nx.json", "turbo.json")
  private val DEFAULT_PACKAGE_GLOBS = listOf("packages/*", "apps/*")

  /** A root whose package.json declares workspaces, or that holds a workspace tool's config. */
  fun isMonorepo(dir: File, packageJsonContent: String): Boolean =
    workspaceGlobs(packageJsonContent).isNotEmpty() || WORKSPACE_FILES.any { File(dir, it).isFile }

  fun isMonorepo(dir: VirtualFile, packageJsonContent: String): Boolean = isMonorepo(File(dir.path), packageJsonContent)

  /** The directories holding a package.json that the root's workspace globs name (by default those under packages and apps). */
  fun findSubpackageDirectories(dir: File): List<File> {
    // A missing package.json, a missing workspaces field and an empty one all fall back to the
    // default globs.
    val globs = File(dir, "package.json").takeIf { it.isFile }?.let { workspaceGlobs(it.readText()) }.orEmpty().ifEmpty { DEFAULT_PACKAGE_GLOBS }
    return globs
      .flatMap { glob ->
        val base = File(dir, glob.removeSuffix("/**").removeSuffix("/*"))
        if (glob.endsWith("*")) base.listFiles()?.sortedBy { it.name }.orEmpty() else listOf(base)
      }
      .filter { it.isDirectory && File(it, "package.json").isFile }
      .distinct()
  }

  fun findSubpackageDirectories(dir: VirtualFile): List<VirtualFile> =
    findSubpackageDirectories(File(dir.path)).mapNotNull { dir.fileSystem.findFileByPath(it.path.replace(File.separatorChar, '/')) }

  /** The "workspaces" of a package.json: an array of globs, or an object with a "packages" array. */
  private fun workspaceGlobs(packageJsonContent: String): List<String> =
    try {
      val workspaces = JsonParser.parseString(packageJsonContent).asJsonObject.get("workspaces")
      val globs = if (workspaces?.isJsonObject == true) workspaces.asJsonObject.get("packages") else workspaces
      // A value that is not an array gives no globs. A non-string element throws, and like
      // malformed JSON or a root that is not an object, it ends in the empty list below.
      globs?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
    } catch (_: Exception) {
      emptyList()
    }
}
