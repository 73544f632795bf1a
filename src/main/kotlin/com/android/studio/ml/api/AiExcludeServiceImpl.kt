/*
 * Decides whether a project path is excluded by walking from the path's folder up to the project
 * base, reading each rules file it finds and testing the path relative to that file's folder.
 * isExcluded drives the walk, and the interface overloads and getExclusionStatus all lead into it.
 * matches reduces a file's lines to patterns, and matchesPattern tests one pattern against every
 * leading part of the path. Nothing is cached, so each call reads the rules files from disk again.
 */
package com.android.studio.ml.api

import com.android.tools.idea.studiobot.AiExcludeService
import com.google.studiobot.agentsdk.permissions.AiExcludeService.ExclusionStatus
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Keeps files out of model requests as the project's `.aiexclude` files say. Each `.aiexclude`
 * file covers its folder and the folders below it; its lines are patterns in the form of
 * `.gitignore` (`#` starts a comment, `*` and `?` stay within one name, `**` crosses folders, a
 * leading `/` anchors to the file's folder, a trailing `/` matches folders only). A blank
 * `.aiexclude` file excludes everything it covers. For agents it also tells the files that the
 * project's `.gitignore` files leave out (read the same way, but a blank one leaves out nothing).
 */
@Service(Service.Level.PROJECT)
class AiExcludeServiceImpl(private val project: Project) : AiExcludeService, com.google.studiobot.agentsdk.permissions.AiExcludeService {
  /**
   * The VirtualFile's path string is turned into a Path so both overloads share one check.
   */
  override fun isFileExcluded(file: VirtualFile): Boolean = isExcluded(Paths.get(file.path))

  override fun isFileExcluded(path: Path): Boolean = isExcluded(path)

  override fun getExclusionStatus(path: Path): ExclusionStatus =
    when {
      // This is checked before .gitignore, so a path that both kinds of file cover reports
      // EXCLUDED_BY_AIEXCLUDE.
      isExcluded(path) -> ExclusionStatus.EXCLUDED_BY_AIEXCLUDE
      isExcluded(path, GITIGNORE) -> ExclusionStatus.EXCLUDED_BY_GITIGNORE
      else -> ExclusionStatus.NOT_EXCLUDED
    }

  /**
   * The first rules file on the way up that matches decides the result. The walk stops at the
   * project base, so rules files above it are never read. Only .aiexclude treats a blank file as
   * excluding everything, through the last argument passed to matches.
   */
  fun isExcluded(path: Path, rulesFile: String = AIEXCLUDE): Boolean {
    // With no base path, nothing is excluded.
    val root = project.basePath?.let { Paths.get(it) } ?: return false
    val target = path.toAbsolutePath().normalize()
    // Paths outside the project are never excluded. Normalizing first keeps a path like
    // base/a/../../x from passing this check.
    if (!target.startsWith(root)) return false
    // A folder starts the walk at itself, so its own rules file covers it; a file starts at its
    // parent.
    var dir: Path? = if (Files.isDirectory(target)) target else target.parent
    while (dir != null && dir.startsWith(root)) {
      val rules = dir.resolve(rulesFile)
      if (Files.isRegularFile(rules) && matches(Files.readAllLines(rules), dir.relativize(target), Files.isDirectory(target), rulesFile == AIEXCLUDE)) {
        return true
      }
      dir = dir.parent
    }
    return false
  }

  companion object {
    const val AIEXCLUDE = ".aiexclude"
    const val GITIGNORE = ".gitignore"

    /** Whether [relative] (a path below the `.aiexclude` file's folder) is excluded by [lines]. */
    fun matches(lines: List<String>, relative: Path, isDirectory: Boolean, blankMatchesAll: Boolean = true): Boolean {
      val patterns = lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
      // Lines that are all blank or comments count as an empty file. For .aiexclude this returns
      // true, for .gitignore false.
      if (patterns.isEmpty()) return blankMatchesAll
      // For example, app/build/out.txt becomes [app, build, out.txt].
      val segments = relative.map { it.toString() }
      return patterns.any { pattern -> matchesPattern(pattern, segments, isDirectory) }
    }

    private fun matchesPattern(raw: String, segments: List<String>, isDirectory: Boolean): Boolean {
      val directoryOnly = raw.endsWith("/")
      val pattern = raw.trimEnd('/')
      // A pattern with a slash is matched from the file's folder; one without names a file or
      // folder at any depth.
      val anchored = pattern.contains('/')
      val glob = FileSystems.getDefault().getPathMatcher("glob:" + pattern.trimStart('/'))
      // Everything below a matched folder is excluded too, so each leading part of the path is tried.
      for (end in 1..segments.size) {
        // A folder-only pattern may still match a leading folder, but the final part only when the
        // target is a folder.
        if (end == segments.size && directoryOnly && !isDirectory) break
        val candidate = if (anchored) Paths.get(segments[0], *segments.subList(1, end).toTypedArray()) else Paths.get(segments[end - 1])
        if (glob.matches(candidate)) return true
      }
      return false
    }
  }
}
