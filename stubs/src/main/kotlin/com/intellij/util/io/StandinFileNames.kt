// Stand-in for the platform's file name helpers (com.intellij.util.io.sanitizeFileName, systemIndependentPath): a name
// made safe for any file system, a path with forward slashes.
package com.intellij.util.io

fun sanitizeFileName(name: String, replacement: String? = "_", truncateIfNeeded: Boolean = true): String {
  val safe = name.map { c -> if (c.isLetterOrDigit() || c in "-_.() " ) c.toString() else replacement.orEmpty() }.joinToString("")
  return if (truncateIfNeeded && safe.length > 255) safe.take(255) else safe
}

/** The path with forward slashes (the platform's com.intellij.util.io.systemIndependentPath). */
val java.nio.file.Path.systemIndependentPath: String
  get() = toString().replace('\\', '/')
