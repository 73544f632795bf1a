/*
 * Checks Swift colouring at three levels: the lexer-based highlighter's keys for single tokens,
 * the highlight visitor's semantic keys in a StandinEditor, and the colour settings page's
 * preview. The keys helper runs the registered highlighter's lexer over a text and pairs each
 * non-whitespace token with the last key the highlighter gives it. The editor tests compare the
 * foreground colours actually applied, or the forced keys of the highlight infos. Lexer restart is
 * checked on its own, because it must resume correctly from a state the lexer reported in the
 * middle of a text.
 */
package com.android.studio.ios.swift

import com.android.studio.ios.swift.SwiftFixture.SAMPLE
import com.android.studio.ios.swift.SwiftFixture.host
import com.android.studio.ios.swift.highlighting.SwiftHighlightingLexer
import com.android.studio.ios.swift.highlighting.SwiftSyntaxHighlighter
import com.intellij.idea.ColorSettingsConfigurable
import com.intellij.idea.StandinColorScheme
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighterFactory
import com.intellij.psi.TokenType
import java.awt.Container
import javax.swing.JTextPane
import javax.swing.text.StyleConstants
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SwiftHighlightingTest {
  /**
   * Lazy, so the shared host is only made when a test first needs it. The empty file only gives
   * the factory a file to resolve the highlighter for.
   */
  private val highlighter: SyntaxHighlighter by lazy {
    SyntaxHighlighterFactory.getSyntaxHighlighter(SwiftLanguage, host.project, SwiftFixture.file(""))!!
  }

  /** The colour key names (without their prefix) of the tokens of [text], as `text:KEY`. */
  private fun keys(text: String): List<String> {
    val lexer = highlighter.highlightingLexer
    lexer.start(text)
    return buildList {
      while (lexer.tokenType != null) {
        // Only the last key is kept, with the common prefix cut to keep the expectations short. A
        // token with no key shows as null.
        val key = highlighter.getTokenHighlights(lexer.tokenType).lastOrNull()?.externalName?.removePrefix("ANDROID_STUDIO_SWIFT_")
        // Whitespace is still advanced over, but it is left out of the list.
        if (lexer.tokenType != TokenType.WHITE_SPACE) add("${lexer.tokenText}:$key")
        lexer.advance()
      }
    }
  }

  /**
   * Reads the colour actually applied to the character at the offset in the pane's styled
   * document.
   */
  private fun foreground(pane: JTextPane, offset: Int) = StyleConstants.getForeground(pane.styledDocument.getCharacterElement(offset).attributes)

  @Test
  fun `the registered highlighter and highlight visitor colour the stand-in editor`() {
    val editor = SwiftFixture.editor(SAMPLE)
    // Expected colours come from the StandinColorScheme, so the test does not depend on the actual
    // colour values.
    val keyword = StandinColorScheme.get(DefaultLanguageHighlighterColors.KEYWORD)!!.foreground
    val type = StandinColorScheme.get(DefaultLanguageHighlighterColors.CLASS_NAME)!!.foreground
    assertEquals(keyword, foreground(editor.textPane, SAMPLE.indexOf("class Canvas")))
    // "Canvas {" finds the class name itself rather than the keyword checked above.
    assertEquals(type, foreground(editor.textPane, SAMPLE.indexOf("Canvas {")))
    val text = SAMPLE
    // Keys each semantic highlight by its text and start offset, so different uses of the same
    // word stay apart.
    val semantic = editor.highlightInfos(editor.psiFile!!).associate {
      "${text.substring(it.startOffset, it.endOffset)}@${it.startOffset}" to it.forcedTextAttributesKey
    }
    // Finds the first occurrence of the word after the anchor text. For example, "shape" after "_
    // shape" picks the parameter rather than the start of the shapes property.
    fun at(word: String, after: String) = semantic["$word@${text.indexOf(word, text.indexOf(after))}"]
    assertEquals(SwiftSyntaxHighlighter.PROTOCOL_DECLARATION, at("Drawable", "protocol"))
    assertEquals(SwiftSyntaxHighlighter.FUNCTION_DECLARATION, at("add", "func add"))
    assertEquals(SwiftSyntaxHighlighter.PARAMETER, at("shape", "_ shape"))
    // This shapes is the use inside add's body, and it is still coloured as a property.
    assertEquals(SwiftSyntaxHighlighter.PROPERTY, at("shapes", "// Keep"))
    assertEquals(SwiftSyntaxHighlighter.STATIC_PROPERTY, at("origin", "static"))
    assertEquals(SwiftSyntaxHighlighter.ENUM_CASE, at("green", "case"))
    // The interpolation opener inside the print string is coloured as an escape.
    assertEquals(SwiftSyntaxHighlighter.STRING_ESCAPE, at("\\(", "added"))
  }

  @Test
  fun `names are told apart by their scope`() {
    // total is top-level, while count and item are locals inside run. outer is a statement label,
    // and T is a generic parameter that is used again as value's type.
    val text = "let total = 1\nfunc run<T>(value: T) {\n  var count = 0\n  outer: for item in list { count += item; break outer }\n  print(total, count, value)\n}\n"
    val editor = SwiftFixture.editor(text)
    val keys = editor.highlightInfos(editor.psiFile!!).map { "${text.substring(it.startOffset, it.endOffset)}:${it.forcedTextAttributesKey?.externalName?.removePrefix("ANDROID_STUDIO_SWIFT_")}" }
    // Each later use of a name gets the same key as its declaration, and print is coloured as a
    // call.
    assertEquals(
      listOf("total:GLOBAL_VARIABLE", "run:FUNCTION_DECLARATION", "T:TYPE_PARAMETER", "value:PARAMETER", "T:TYPE_PARAMETER",
        "count:LOCAL_VARIABLE", "outer:LABEL", "item:LOCAL_VARIABLE", "count:LOCAL_VARIABLE", "item:LOCAL_VARIABLE", "outer:LABEL",
        "print:FUNCTION_CALL", "total:GLOBAL_VARIABLE", "count:LOCAL_VARIABLE", "value:PARAMETER"),
      keys,
    )
  }

  @Test
  fun `contextual keywords are keywords only where they act as one`() {
    // open before class is a modifier, so it is a keyword. As the bound name in "let open" it gets
    // no key.
    assertEquals(listOf("open:KEYWORD", "class:KEYWORD", "A:null"), keys("open class A"))
    assertEquals(listOf("let:KEYWORD", "open:null", "=:OPERATOR", "1:NUMBER"), keys("let open = 1"))
    // After a dot, async is a member name, not a keyword.
    assertEquals(listOf("x:null", ".:DOT", "async:null"), keys("x.async"))
    // Index 4 is async after func, f, ( and ); in that position it marks the function and is a
    // keyword.
    assertEquals("async:KEYWORD", keys("func f() async {}")[4])
    // lazy followed by "(" is treated as a call, not as the modifier.
    assertEquals(listOf("lazy:null", "(:PARENTHESES"), keys("lazy(").take(2))
    // unowned followed by "(safe)" is still the modifier.
    assertEquals("unowned:KEYWORD", keys("unowned(safe) var y")[0])
    // Index 3 is some, which stays a keyword even though a comment, not the type, comes right
    // after it.
    assertEquals("some:KEYWORD", keys("var v: some /* c */ View")[3])
  }

  @Test
  fun `comments, attributes and directives get their own colours`() {
    assertEquals(
      listOf("// a:LINE_COMMENT", "/* b */:BLOCK_COMMENT", "/** c */:DOC_COMMENT", "/**/:BLOCK_COMMENT", "/// d:DOC_COMMENT"),
      keys("// a\n/* b */ /** c */ /**/ /// d"),
    )
    // Both the @ sign and the attribute name take the attribute colour.
    assertEquals(listOf("@:ATTRIBUTE", "available:ATTRIBUTE", "(:PARENTHESES"), keys("@available(iOS 15, *)").take(3))
    // #if is a directive on its own, and the condition DEBUG gets no key. #Preview is split into #
    // and a name, and both are coloured as directives.
    assertEquals(listOf("#if:DIRECTIVE", "DEBUG:null", "#:DIRECTIVE", "Preview:DIRECTIVE"), keys("#if DEBUG #Preview"))
  }

  @Test
  fun `a restart in mid-text resumes with the state the lexer reported there`() {
    val text = "x.async"
    // "x.async" lexes as x, the dot and async, so two advances leave the lexer on async.
    val lexer = SwiftHighlightingLexer()
    lexer.start(text)
    lexer.advance()
    lexer.advance()
    val state = lexer.state
    // Restarting at async with the state reported there must still find a member name after a dot,
    // so the token is IDENTIFIER rather than a keyword.
    lexer.start(text, lexer.tokenStart, text.length, state)
    assertEquals("IDENTIFIER", lexer.tokenType.toString())
  }

  @Test
  fun `the colour settings page shows its keys and its demo text coloured by highlighter and tags`() {
    // The page is found among the host's registered configurables by its display name. single
    // fails if the page is registered zero times or more than once.
    val (_, factory) = host.configurableFactories.single { it.first == "Color Scheme: Swift" }
    val component = SwiftFixture.onEdt { (factory() as ColorSettingsConfigurable).createComponent() }
    // Walks the component tree depth first to collect every text pane; the preview must be the
    // only one.
    fun panes(c: Container): List<JTextPane> = c.components.flatMap { if (it is JTextPane) listOf(it) else if (it is Container) panes(it) else emptyList() }
    val preview = panes(component).single()
    val text = preview.text
    // The demo text's tags only choose colours, so none of them may appear in the shown text.
    assertFalse("<typeDecl>" in text)
    val type = StandinColorScheme.get(SwiftSyntaxHighlighter.TYPE_DECLARATION)!!.foreground
    val keyword = StandinColorScheme.get(SwiftSyntaxHighlighter.KEYWORD)!!.foreground
    // CounterView takes its colour from a tag, and struct takes the keyword colour from the lexer.
    assertEquals(type, foreground(preview, text.indexOf("CounterView")))
    assertEquals(keyword, foreground(preview, text.indexOf("struct")))
    assertTrue(text.startsWith("import SwiftUI"))
  }
}
