// Stand-in for the IntelliJ Platform's syntax highlighter base class
// (com.intellij.openapi.fileTypes.SyntaxHighlighterBase) with its pack helper.
package com.intellij.openapi.fileTypes

import com.intellij.openapi.editor.colors.TextAttributesKey

abstract class SyntaxHighlighterBase : SyntaxHighlighter {
  companion object {
    /** No key gives no colour; a key gives a one-element array. */
    @JvmStatic
    fun pack(key: TextAttributesKey?): Array<TextAttributesKey> = if (key == null) TextAttributesKey.EMPTY_ARRAY else arrayOf(key)
  }
}
