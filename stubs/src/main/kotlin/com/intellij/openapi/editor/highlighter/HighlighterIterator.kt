// Stand-in for the IntelliJ Platform's highlighter iterator
// (com.intellij.openapi.editor.highlighter.HighlighterIterator): walks the tokens of the editor's
// highlighting lexer. The stand-in editor hands one to the quote handler.
package com.intellij.openapi.editor.highlighter

import com.intellij.openapi.editor.Document
import com.intellij.psi.tree.IElementType

interface HighlighterIterator {
  fun getStart(): Int

  fun getEnd(): Int

  fun getTokenType(): IElementType?

  fun advance()

  fun retreat()

  fun atEnd(): Boolean

  fun getDocument(): Document
}
