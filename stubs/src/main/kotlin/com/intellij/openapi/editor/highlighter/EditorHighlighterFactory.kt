// Stand-in for the IntelliJ Platform's editor highlighter factory
// (com.intellij.openapi.editor.highlighter.EditorHighlighterFactory): a highlighter for a file type
// lexes a text with the language's registered syntax highlighter and colours each token by the
// stand-in host's colour scheme; a type without one gives one plain token.
package com.intellij.openapi.editor.highlighter

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.openapi.project.Project
import com.intellij.psi.tree.IElementType

class EditorHighlighter(private val highlighter: SyntaxHighlighter?) {
  private class Token(val start: Int, val end: Int, val type: IElementType?, val attributes: TextAttributes)

  /**
   * A private copy of the given text, not the editor's document, unlike the platform's
   * highlighter, which follows its document's edits.
   */
  private var document: Document = DocumentImpl("")
  private var tokens: List<Token> = emptyList()

  fun setText(text: CharSequence) {
    document = DocumentImpl(text)
    val scheme = EditorColorsManager.getInstance().globalScheme
    tokens =
      if (highlighter == null) listOf(Token(0, text.length, null, TextAttributes()))
      else buildList {
        val lexer = highlighter.highlightingLexer
        lexer.start(text)
        while (lexer.tokenType != null) {
          val type = lexer.tokenType
          // Keeps only the last key's attributes, whereas the platform's highlighter merges the
          // attributes of every key returned.
          add(Token(lexer.tokenStart, lexer.tokenEnd, type, scheme.getAttributes(highlighter.getTokenHighlights(type).lastOrNull())))
          lexer.advance()
        }
      }
  }

  /** An iterator from the token at [startOffset]. */
  fun createIterator(startOffset: Int): HighlighterIterator = object : HighlighterIterator {
    var index = tokens.indexOfFirst { startOffset < it.end }.let { if (it < 0) tokens.size else it }

    override fun getStart() = tokens[index].start

    override fun getEnd() = tokens[index].end

    override fun getTokenType() = tokens.getOrNull(index)?.type

    override fun getTextAttributes() = tokens[index].attributes

    override fun advance() { index++ }

    override fun retreat() { index-- }

    override fun atEnd() = index !in tokens.indices

    override fun getDocument(): Document = this@EditorHighlighter.document
  }
}

class EditorHighlighterFactory {
  fun createEditorHighlighter(project: Project?, fileType: FileType): EditorHighlighter =
    EditorHighlighter((fileType as? LanguageFileType)?.language?.let { SyntaxHighlighterFactory.getSyntaxHighlighter(it, project, null) })

  companion object {
    private val instance = EditorHighlighterFactory()

    @JvmStatic fun getInstance(): EditorHighlighterFactory = instance
  }
}
