// Stand-in for the IntelliJ Platform's quote handler (com.intellij.codeInsight.editorActions.QuoteHandler),
// registered per language as lang.quoteHandler: the stand-in editor asks it whether a typed quote
// steps over a closing quote or opens a literal that gets its closing quote.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.highlighter.HighlighterIterator

/**
 * The IDE's QuoteHandler also declares hasNonClosedLiteral, which this stub lacks.
 */
interface QuoteHandler {
  fun isClosingQuote(iterator: HighlighterIterator, offset: Int): Boolean

  fun isOpeningQuote(iterator: HighlighterIterator, offset: Int): Boolean

  fun isInsideLiteral(iterator: HighlighterIterator): Boolean
}
