// Stand-in for the platform's matching modes of name patterns (com.intellij.util.text.matching).
package com.intellij.util.text.matching

enum class MatchingMode {
  IGNORE_CASE,
  MATCH_CASE,
  FIRST_LETTER,
}
