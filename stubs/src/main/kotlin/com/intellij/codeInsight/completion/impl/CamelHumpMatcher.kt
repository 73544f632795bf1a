// Stand-in for the IDE's completion prefix matcher (com.intellij.codeInsight.completion.impl): a name
// matches when it starts with the prefix, or when each capital of the prefix starts a hump of the
// name in order ("MyCa" and "MCP" match "MyCardPreview").
package com.intellij.codeInsight.completion.impl

class CamelHumpMatcher(prefix: String, private val caseSensitive: Boolean) {
  private val prefix = prefix
  private val humps = Regex("^" + prefix.mapIndexed { i, c -> (if (i > 0 && c.isUpperCase()) "[^A-Z]*" else "") + Regex.escape("$c") }.joinToString(""))

  fun prefixMatches(name: String): Boolean = name.startsWith(prefix, ignoreCase = !caseSensitive) || humps.containsMatchIn(name)
}
