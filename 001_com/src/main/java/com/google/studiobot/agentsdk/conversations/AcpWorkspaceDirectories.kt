package com.google.studiobot.agentsdk.conversations

import androidx.annotation.VisibleForTesting
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.util.SystemProperties
import java.nio.file.Path
import kotlin.io.path.invariantSeparatorsPathString

private const val GIT_VCS_NAME = "Git"

/**
 * Returns the minimal set of directories to send as the workspace's
 * `data.additionalDirectories` so the agent can reach the project's other content roots.
 *
 * Content roots under [cwd] are left out since [cwd] already covers them. A content root is
 * replaced by its git root when neither [cwd] nor the user home lies inside that git root.
 */
suspend fun gitRootAdditionalDirectories(project: Project, cwd: String): List<String> {
  // Content roots and VCS roots are read under a read action so the project model is consistent
  // while they are collected.
  val contentRoots = readAction {
    val vcsManager = ProjectLevelVcsManager.getInstance(project)
    ProjectRootManager.getInstance(project).contentRoots.mapNotNull { vf ->
      val canonicalPath = vf.canonicalPath ?: return@mapNotNull null
      // Only Git roots count; roots of any other VCS give null and the content root is kept as is.
      val gitRoot = vcsManager.getVcsRootObjectFor(vf)?.takeIf { it.vcs?.name == GIT_VCS_NAME }?.path?.canonicalPath
      Path.of(canonicalPath) to gitRoot?.let { Path.of(it) }
    }
  }

  return coveringDirectories(
    cwd = Path.of(cwd),
    contentRoots = contentRoots,
    userHome = Path.of(SystemProperties.getUserHome()),
  ).map { it.invariantSeparatorsPathString }
}

/**
 * Pure decision: canonical directories to send as `additionalDirectories`.
 *
 * - Contained roots (under [cwd], including [cwd] itself) are covered by [cwd] and dropped.
 * - Each remaining root maps to its git root when one exists and neither [cwd] nor [userHome]
 *   lies inside it; otherwise the root itself is kept.
 * - The result keeps only paths not contained in another (minimal covering set).
 */
@VisibleForTesting
fun coveringDirectories(cwd: Path, contentRoots: List<Pair<Path, Path?>>, userHome: Path): List<Path> {
  // Path.startsWith compares whole name elements, so /a/bc is not treated as under /a/b; every
  // path here is canonical so the comparisons line up.
  val candidates = contentRoots
    .filterNot { (root, _) -> root.startsWith(cwd) }
    .map { (root, gitRoot) ->
      if (gitRoot == null || cwd.startsWith(gitRoot) || userHome.startsWith(gitRoot)) {
        root
      }
      else {
        gitRoot
      }
    }.distinct().sortedBy { it.invariantSeparatorsPathString }
  // Example: candidates /x and /x/y give only /x, since /x already covers /x/y; sorting first
  // makes the output order stable.
  return candidates.filter { dir ->
    candidates.none { other -> other != dir && dir.startsWith(other) }
  }
}
