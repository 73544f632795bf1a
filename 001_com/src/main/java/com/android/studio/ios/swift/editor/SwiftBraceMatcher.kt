/*
 * Tells the IDE which Swift tokens form bracket pairs so it can highlight matches and insert
 * closing brackets. Auto-insertion of a pair is allowed only at the end of the file or when the
 * next token is whitespace, a comment, a closing bracket or punctuation listed in ALLOWED_BEFORE.
 */
package com.android.studio.ios.swift.editor

import com.android.studio.ios.swift.highlighting.SwiftHighlightingLexer
import com.android.studio.ios.swift.psi.SwiftTokenTypes
import com.intellij.lang.BracePair
import com.intellij.lang.PairedBraceMatcher
import com.intellij.psi.PsiFile
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.TokenSet

class SwiftBraceMatcher : PairedBraceMatcher {
  override fun getPairs(): Array<BracePair> = PAIRS

  override fun isPairedBracesAllowedBeforeType(lbraceType: IElementType, contextType: IElementType?): Boolean {
    return contextType == null || contextType in ALLOWED_BEFORE
  }

  /**
   * Returning the brace's own offset reports the matched construct as starting at the brace itself
   * rather than at any declaration before it.
   */
  override fun getCodeConstructStart(file: PsiFile?, openingBraceOffset: Int): Int = openingBraceOffset

  private companion object {
    /**
     * The true flag marks only curly braces as structural, so only they delimit code blocks.
     */
    private val PAIRS = arrayOf(
      BracePair(SwiftTokenTypes.LBRACE, SwiftTokenTypes.RBRACE, true),
      BracePair(SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN, false),
      BracePair(SwiftTokenTypes.LBRACKET, SwiftTokenTypes.RBRACKET, false),
    )

    private val ALLOWED_BEFORE: TokenSet = TokenSet.create(
      TokenType.WHITE_SPACE,
      SwiftHighlightingLexer.LINE_COMMENT,
      SwiftHighlightingLexer.BLOCK_COMMENT,
      SwiftHighlightingLexer.DOC_COMMENT,
      SwiftTokenTypes.RPAREN,
      SwiftTokenTypes.RBRACKET,
      SwiftTokenTypes.RBRACE,
      SwiftTokenTypes.COMMA,
      SwiftTokenTypes.SEMICOLON,
      SwiftTokenTypes.DOT,
      SwiftTokenTypes.COLON,
    )
  }
}
