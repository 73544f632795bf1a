// Stand-in for the platform's file name helper (com.intellij.util.io.sanitizeFileName): a name
// made safe for any file system.
package com.intellij.util.io

fun sanitizeFileName(name: String, replacement: String? = "_", truncateIfNeeded: Boolean = true): String {
  val safe = name.map { c -> if (c.isLetterOrDigit() || c in "-_.() " ) c.toString() else replacement.orEmpty() }.joinToString("")
  return if (truncateIfNeeded && safe.length > 255) safe.take(255) else safe
}
