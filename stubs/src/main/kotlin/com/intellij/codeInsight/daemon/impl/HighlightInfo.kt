// Stand-in for the IntelliJ Platform's highlight (com.intellij.codeInsight.daemon.impl.HighlightInfo):
// a text range of a file with its type and, where set, the colour key that overrides the type's.
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.editor.colors.TextAttributesKey

class HighlightInfo(
  val type: HighlightInfoType,
  val startOffset: Int,
  val endOffset: Int,
  val forcedTextAttributesKey: TextAttributesKey?,
) {
  interface Builder {
    fun range(start: Int, end: Int): Builder

    fun textAttributes(attributesKey: TextAttributesKey): Builder

    fun create(): HighlightInfo?
  }

  companion object {
    @JvmStatic
    fun newHighlightInfo(type: HighlightInfoType): Builder =
      object : Builder {
        private var start = -1
        private var end = -1
        private var key: TextAttributesKey? = null

        override fun range(start: Int, end: Int): Builder = apply { this.start = start; this.end = end }

        override fun textAttributes(attributesKey: TextAttributesKey): Builder = apply { key = attributesKey }

        override fun create(): HighlightInfo? {
          check(start in 0..end) { "No range set" }
          return HighlightInfo(type, start, end, key)
        }
      }
  }
}
