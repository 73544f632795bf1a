// Stand-in for the IntelliJ Platform's quote handler over a set of literal token types
// (com.intellij.codeInsight.editorActions.SimpleTokenSetQuoteHandler): a quote at the start of such a
// token opens it, one at its last character closes it.
package com.intellij.codeInsight.editorActions

import com.intellij.openapi.editor.highlighter.HighlighterIterator
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

open class SimpleTokenSetQuoteHandler(private val literalTokenSet: TokenSet) : QuoteHandler {
  constructor(vararg literalTokenTypes: IElementType) : this(TokenSet.create(*literalTokenTypes))

  /**
   * A one-character literal token is never a closing quote here, while the IDE's handler accepts
   * it, needing only end - start ≥ 1.
   */
  override fun isClosingQuote(iterator: HighlighterIterator, offset: Int): Boolean =
    iterator.getTokenType() in literalTokenSet && iterator.getEnd() - iterator.getStart() > 1 && offset == iterator.getEnd() - 1

  override fun isOpeningQuote(iterator: HighlighterIterator, offset: Int): Boolean =
    iterator.getTokenType() in literalTokenSet && offset == iterator.getStart()

  override fun isInsideLiteral(iterator: HighlighterIterator): Boolean = iterator.getTokenType() in literalTokenSet
}
