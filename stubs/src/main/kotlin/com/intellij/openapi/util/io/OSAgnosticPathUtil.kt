// Stand-in for the platform's OS-agnostic path helpers (com.intellij.openapi.util.io.OSAgnosticPathUtil):
// the core jar holds a copy stripped to its drive-letter checks, so this full one comes first on the
// class path and adds isAbsolute and expandUserHome.
package com.intellij.openapi.util.io

object OSAgnosticPathUtil {
  @JvmField val COMPARATOR: Comparator<String> = Comparator { a, b -> FileUtil.comparePaths(a, b) }

  @JvmStatic fun isDriveLetter(c: Char): Boolean = c in 'a'..'z' || c in 'A'..'Z'

  @JvmStatic fun startsWithWindowsDrive(path: String): Boolean = path.length >= 2 && path[1] == ':' && isDriveLetter(path[0])

  @JvmStatic
  fun isAbsoluteDosPath(path: String): Boolean = path.length >= 3 && startsWithWindowsDrive(path) && (path[2] == '/' || path[2] == '\\')

  /** Absolute on any OS: a Unix root path, a DOS path with a drive, or a UNC path. */
  @JvmStatic
  fun isAbsolute(path: String): Boolean = path.startsWith('/') || isAbsoluteDosPath(path) || path.startsWith("\\\\") || path.startsWith("//")

  /** [path] with a leading `~` replaced by the user's home folder. */
  @JvmStatic
  fun expandUserHome(path: String): String =
    if (path == "~" || path.startsWith("~/") || path.startsWith("~\\")) System.getProperty("user.home") + path.substring(1) else path
}
