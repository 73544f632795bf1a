/*
 * Gives the platform what it needs to turn Swift text into PSI. The lexer makes tokens, and the
 * parser builds the tree under the FILE node. Each composite node becomes a plain wrapper element,
 * and the root becomes a Swift file.
 */
package com.android.studio.ios.swift.psi

import com.intellij.lang.ASTNode
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiParser
import com.intellij.lexer.Lexer
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

/** Hands [SwiftLexer], [SwiftParser] and [SwiftFile] to the platform's PSI builder. */
class SwiftParserDefinition : ParserDefinition {
  /**
   * A new lexer on every call, so no lexer state is shared between files.
   */
  override fun createLexer(project: Project?): Lexer = SwiftLexer()

  override fun createParser(project: Project?): PsiParser = SwiftParser()

  override fun getFileNodeType(): IFileElementType = SwiftTokenTypes.FILE

  /**
   * Only COMMENT tokens count as comments for the platform.
   */
  override fun getCommentTokens(): TokenSet = COMMENTS

  /**
   * Both single-line and multiline literals count as strings.
   */
  override fun getStringLiteralElements(): TokenSet = STRINGS

  /**
   * No node type picks a special element: every composite node gets the same wrapper.
   */
  override fun createElement(node: ASTNode): PsiElement = SwiftPsiElement(node)

  override fun createFile(viewProvider: FileViewProvider): PsiFile = SwiftFile(viewProvider)

  /**
   * Built once and returned by every call.
   */
  private companion object {
    val COMMENTS: TokenSet = TokenSet.create(SwiftTokenTypes.COMMENT)
    val STRINGS: TokenSet = TokenSet.create(SwiftTokenTypes.STRING_LITERAL, SwiftTokenTypes.MULTILINE_STRING_LITERAL)
  }
}
