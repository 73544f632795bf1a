// Stand-in for the Android tools' Gradle version types: versions compared part by part as Gradle
// orders them (numbers by value, a number above a word, "dev" lowest and "rc" < "snapshot" <
// "final"/"ga"/"release" highest among words, a release above its pre-releases), a rich version
// with its lower bound, and a Maven dependency.
package com.android.ide.common.gradle

class Version private constructor(private val text: String) : Comparable<Version> {
  private val parts: List<String> =
    text.split('.', '-', '_', '+').filter { it.isNotEmpty() }.flatMap { Regex("\\d+|\\D+").findAll(it).map { m -> m.value }.toList() }

  override fun compareTo(other: Version): Int {
    for (i in 0 until maxOf(parts.size, other.parts.size)) {
      val a = parts.getOrNull(i)
      val b = other.parts.getOrNull(i)
      if (a == null) return if (b!!.first().isDigit()) -1 else 1
      if (b == null) return if (a.first().isDigit()) 1 else -1
      val c = comparePart(a, b)
      if (c != 0) return c
    }
    return 0
  }

  private fun comparePart(a: String, b: String): Int {
    val an = a.first().isDigit()
    val bn = b.first().isDigit()
    return when {
      an && bn -> a.toBigInteger().compareTo(b.toBigInteger())
      an -> 1
      bn -> -1
      else -> compareValuesBy(a.lowercase(), b.lowercase(), { rank(it) }, { it })
    }
  }

  private fun rank(word: String) = when (word) {
    "dev" -> 0
    "rc" -> 2
    "snapshot" -> 3
    "final", "ga", "release" -> 4
    else -> 1
  }

  override fun equals(other: Any?) = other is Version && compareTo(other) == 0
  override fun hashCode() = parts.map { it.trimStart('0').lowercase() }.hashCode()
  override fun toString() = text

  companion object {
    fun parse(text: String) = Version(text.trim())
  }
}

/** A version or a range such as `[1.0,2.0)`; its lower bound is its first version. */
class RichVersion private constructor(private val text: String) {
  val lowerBound: Version = Version.parse(text.trim('[', '(', ']', ')').substringBefore(',').ifBlank { "0" })

  override fun equals(other: Any?) = other is RichVersion && text == other.text
  override fun hashCode() = text.hashCode()
  override fun toString() = text

  companion object {
    fun parse(text: String) = RichVersion(text.trim())
  }
}

/** A Maven dependency: group, name and version. */
data class Dependency(val group: String?, val name: String, val version: RichVersion?)
