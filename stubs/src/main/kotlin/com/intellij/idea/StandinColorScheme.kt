// Stand-in for the IDE's colour scheme and its Color Scheme settings pages: a light scheme that gives
// the language-independent keys (DefaultLanguageHighlighterColors) a colour, found for any key
// through its fallback chain; and the page the stand-in host shows for each registered
// colorSettingsPage, listing its keys beside its demo text coloured by the page's highlighter and tags.
package com.intellij.idea

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.colors.AttributesDescriptor
import com.intellij.openapi.options.colors.ColorSettingsPage
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Font
import javax.swing.DefaultListCellRenderer
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextPane
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.text.StyledDocument

object StandinColorScheme {
  class Attributes(val foreground: Color?, val background: Color? = null, val fontStyle: Int = Font.PLAIN)

  private val plain = Color(0x08, 0x08, 0x08)
  private val field = Color(0x87, 0x10, 0x94)
  private val comment = Color(0x8C, 0x8C, 0x8C)

  private val attributes: Map<String, Attributes> = mapOf(
    "DEFAULT_IDENTIFIER" to Attributes(plain),
    "DEFAULT_KEYWORD" to Attributes(Color(0x00, 0x33, 0xB3), fontStyle = Font.BOLD),
    "DEFAULT_STRING" to Attributes(Color(0x06, 0x7D, 0x17)),
    "DEFAULT_VALID_STRING_ESCAPE" to Attributes(Color(0x00, 0x37, 0xA6), fontStyle = Font.BOLD),
    "DEFAULT_NUMBER" to Attributes(Color(0x17, 0x50, 0xEB)),
    "DEFAULT_LINE_COMMENT" to Attributes(comment, fontStyle = Font.ITALIC),
    "DEFAULT_BLOCK_COMMENT" to Attributes(comment, fontStyle = Font.ITALIC),
    "DEFAULT_DOC_COMMENT" to Attributes(Color(0x5F, 0x82, 0x6B), fontStyle = Font.ITALIC),
    "DEFAULT_METADATA" to Attributes(Color(0x9E, 0x88, 0x0D)),
    "DEFAULT_CLASS_NAME" to Attributes(Color(0x00, 0x80, 0x80)),
    "DEFAULT_FUNCTION_DECLARATION" to Attributes(Color(0x00, 0x62, 0x7A)),
    "DEFAULT_INSTANCE_FIELD" to Attributes(field),
    "DEFAULT_STATIC_FIELD" to Attributes(field, fontStyle = Font.ITALIC),
    "DEFAULT_GLOBAL_VARIABLE" to Attributes(field, fontStyle = Font.ITALIC),
    "TYPE_PARAMETER_NAME_ATTRIBUTES" to Attributes(Color(0x20, 0x99, 0x9D)),
    // Lines a diff adds, removes (shown as conflicts) and changes; search hits; links.
    "DIFF_INSERTED" to Attributes(null, Color(0xBE, 0xE6, 0xBE)),
    "DIFF_CONFLICT" to Attributes(null, Color(0xFF, 0xC8, 0xBD)),
    "DIFF_MODIFIED" to Attributes(null, Color(0xC2, 0xD8, 0xF2)),
    "TEXT_SEARCH_RESULT_ATTRIBUTES" to Attributes(null, Color(0xFF, 0xE7, 0x92)),
    "SEARCH_RESULT_ATTRIBUTES" to Attributes(null, Color(0xC8, 0xD7, 0xFF)),
    "CTRL_CLICKABLE" to Attributes(Color(0x00, 0x33, 0xB3)),
  )

  /** A folded region's placeholder and a brace matched at the caret. */
  val FOLDED = Attributes(Color(0x60, 0x60, 0x60), Color(0xE4, 0xE4, 0xFF))
  val MATCHED_BRACE = Color(0x99, 0xCC, 0xFF)

  /** The attributes of [key], or of the nearest key it falls back to that the scheme sets. */
  fun get(key: TextAttributesKey?): Attributes? =
    generateSequence(key) { it.fallbackAttributeKey }.firstNotNullOfOrNull { attributes[it.externalName] }

  fun style(attributes: Attributes): SimpleAttributeSet =
    SimpleAttributeSet().apply {
      attributes.foreground?.let { StyleConstants.setForeground(this, it) }
      attributes.background?.let { StyleConstants.setBackground(this, it) }
      StyleConstants.setBold(this, attributes.fontStyle and Font.BOLD != 0)
      StyleConstants.setItalic(this, attributes.fontStyle and Font.ITALIC != 0)
    }

  /** Colours [text] (in [document] from [offset]) by the tokens of [highlighter]'s lexer. */
  fun highlight(document: StyledDocument, text: CharSequence, highlighter: SyntaxHighlighter, offset: Int = 0) {
    val lexer = highlighter.highlightingLexer
    lexer.start(text)
    while (lexer.tokenType != null) {
      get(highlighter.getTokenHighlights(lexer.tokenType).lastOrNull())?.let {
        // Only the last key of each token's highlights, or the nearest key it falls back to,
        // colours the token, unlike the IDE's editor, which merges the attributes of every key in
        // the array that getTokenHighlights returns.
        document.setCharacterAttributes(offset + lexer.tokenStart, lexer.tokenEnd - lexer.tokenStart, style(it), false)
      }
      lexer.advance()
    }
  }
}

/** A registered colour settings page in the Settings dialog: its colour keys and its coloured demo text. */
class ColorSettingsConfigurable(private val page: ColorSettingsPage) : Configurable {
  override fun getDisplayName(): String = page.getDisplayName()

  override fun createComponent(): JComponent {
    val tags = page.getAdditionalHighlightingTagToDescriptorMap().orEmpty()
    val tagPattern = Regex("</?(${tags.keys.joinToString("|") { Regex.escape(it) }})>")
    val text = StringBuilder()
    val tagged = mutableListOf<Triple<Int, Int, TextAttributesKey>>()
    val open = mutableMapOf<String, Int>()
    var last = 0
    val demo = page.getDemoText()
    if (tags.isNotEmpty()) {
      for (match in tagPattern.findAll(demo)) {
        text.append(demo, last, match.range.first)
        last = match.range.last + 1
        val name = match.groupValues[1]
        if (match.value.startsWith("</")) open.remove(name)?.let { tagged += Triple(it, text.length, tags.getValue(name)) }
        else open[name] = text.length
      }
    }
    text.append(demo, last, demo.length)
    val preview = JTextPane().apply { font = Font(Font.MONOSPACED, Font.PLAIN, 13); this.text = text.toString(); isEditable = false }
    StandinColorScheme.highlight(preview.styledDocument, text, page.getHighlighter())
    for ((start, end, key) in tagged) {
      StandinColorScheme.get(key)?.let { preview.styledDocument.setCharacterAttributes(start, end - start, StandinColorScheme.style(it), false) }
    }
    val keys = JList(page.getAttributeDescriptors()).apply {
      cellRenderer = object : DefaultListCellRenderer() {
        override fun getListCellRendererComponent(list: JList<*>, value: Any?, index: Int, selected: Boolean, focus: Boolean): Component {
          val descriptor = value as AttributesDescriptor
          super.getListCellRendererComponent(list, descriptor.displayName.replace("//", " > "), index, selected, focus)
          val attributes = StandinColorScheme.get(descriptor.key)
          if (!selected) attributes?.foreground?.let { foreground = it }
          font = font.deriveFont(attributes?.fontStyle ?: Font.PLAIN)
          return this
        }
      }
    }
    return JPanel(BorderLayout()).apply {
      add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(keys), JScrollPane(preview)).apply { resizeWeight = 0.3 }, BorderLayout.CENTER)
    }
  }

  /**
   * isModified is always false and apply does nothing, so nothing set on this page is kept, unlike
   * the IDE's Color Scheme pages, which let colours be edited and apply them to the scheme.
   */
  override fun isModified(): Boolean = false

  override fun apply() {}
}
