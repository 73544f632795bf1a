// Stand-in for the platform's name matcher (com.intellij.psi.codeStyle.NameUtil and
// com.intellij.util.text.matching.MatchingMode): a pattern matches a name when its characters are
// found in order at the start of the name and of the name's words ("fb" matches "FooBar",
// "foo.bar" matches "foo.barBaz"); `*` stands for any text, and a leading `*` lets the match start
// anywhere.
package com.intellij.psi.codeStyle

import com.intellij.util.text.matching.MatchingMode

class MinusculeMatcher internal constructor(private val pattern: String, private val mode: MatchingMode) {
  fun matches(name: String): Boolean = match(0, 0, name)

  private fun same(p: Char, n: Char): Boolean =
    when (mode) {
      MatchingMode.IGNORE_CASE -> p.equals(n, ignoreCase = true)
      MatchingMode.MATCH_CASE -> p == n
      MatchingMode.FIRST_LETTER -> p.equals(n, ignoreCase = !p.isUpperCase())
    }

  private fun match(pi: Int, ni: Int, name: String): Boolean {
    if (pi == pattern.length) return true
    val p = pattern[pi]
    if (p == '*') return (ni..name.length).any { match(pi + 1, it, name) }
    if (ni < name.length && same(p, name[ni]) && match(pi + 1, ni + 1, name)) return true
    // A pattern character may also skip ahead to the start of a later word of the name.
    if (!p.isLetterOrDigit()) return false
    for (k in ni + 1 until name.length) {
      if (name[k - 1] == '.' && name[k] != '.' && pi > 0 && pattern[pi - 1] != '.' && pattern[pi - 1] != '*') return false
      if (isWordStart(name, k) && same(p, name[k]) && match(pi + 1, k + 1, name)) return true
    }
    return false
  }

  private fun isWordStart(name: String, k: Int): Boolean {
    val c = name[k]
    val prev = name[k - 1]
    return (c.isUpperCase() && !prev.isUpperCase()) || (c.isLetterOrDigit() && !prev.isLetterOrDigit()) || (c.isDigit() && !prev.isDigit())
  }
}

object NameUtil {
  @JvmStatic fun buildMatcher(pattern: String, mode: MatchingMode): MinusculeMatcher = MinusculeMatcher(pattern.trim(), mode)
}
