// Stand-in for the IntelliJ Platform's colour key (com.intellij.openapi.editor.colors.TextAttributesKey):
// a named key of a colour scheme, unique per name, with the key it falls back to when the scheme
// sets none for it. The core jar holds a copy stripped of its fallback members, so this copy, first
// on the class path, keeps them. The stand-in editor's colour scheme resolves keys through the
// fallback chain.
package com.intellij.openapi.editor.colors

import java.util.concurrent.ConcurrentHashMap

class TextAttributesKey private constructor(val externalName: String, val fallbackAttributeKey: TextAttributesKey?) :
  Comparable<TextAttributesKey> {
  override fun compareTo(other: TextAttributesKey): Int = externalName.compareTo(other.externalName)

  override fun toString(): String = externalName

  companion object {
    @JvmField val EMPTY_ARRAY: Array<TextAttributesKey> = arrayOf()
    private val registry = ConcurrentHashMap<String, TextAttributesKey>()

    @JvmStatic
    fun find(externalName: String): TextAttributesKey = createTextAttributesKey(externalName, null)

    @JvmStatic
    fun createTextAttributesKey(externalName: String): TextAttributesKey = createTextAttributesKey(externalName, null)

    @JvmStatic
    fun createTextAttributesKey(externalName: String, fallbackAttributeKey: TextAttributesKey?): TextAttributesKey =
      registry.computeIfAbsent(externalName) { TextAttributesKey(it, fallbackAttributeKey) }
  }
}
