/*
 * Checks the Swift editor's typing helpers, line commenting, folding, breadcrumbs and structure
 * view on a StandinEditor opened by SwiftFixture. Each test makes a fresh file and drives the
 * editor's text pane on the event thread through onEdt. It then compares the document text, the
 * caret or the UI components with the expected result. Because onEdt flushes queued events, what
 * is checked is the state after the editor's own handlers have reacted to each edit.
 */
package com.android.studio.ios.swift

import com.android.studio.ios.swift.SwiftFixture.SAMPLE
import com.android.studio.ios.swift.SwiftFixture.onEdt
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.idea.StandinEditor
import com.intellij.lang.LanguageExtension
import com.intellij.lang.PsiStructureViewFactory
import javax.swing.JLabel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SwiftEditorSupportTest {
  /**
   * Placing the caret and replacing the empty selection acts as typing at that offset. onEdt then
   * lets the queued events run, so any handler that adds a closing character has finished before
   * the next assertion.
   */
  private fun StandinEditor.type(offset: Int, text: String) = onEdt {
    textPane.caretPosition = offset
    textPane.replaceSelection(text)
  }

  @Test
  fun `a brace typed before a comment or whitespace gets its closing brace, one before a name does not`() {
    val editor = SwiftFixture.editor("f// c\ngx\n")
    // Offset 1 is just before "//", a comment, so the parenthesis is paired.
    editor.type(1, "(")
    assertEquals("f()// c\ngx\n", editor.document.text)
    // After the first edit, offset 9 lies between g and x; a name follows, so no "]" is added.
    editor.type(9, "[")
    assertEquals("f()// c\ng[x\n", editor.document.text)
    // Offset 11 is now before the line break, which counts as whitespace, so "{}" is inserted.
    editor.type(11, "{")
    assertEquals("f()// c\ng[x{}\n", editor.document.text)
    // Typing "}" at 12, right before the closer that was just added, steps over it instead of
    // adding a second one.
    editor.type(12, "}")
    assertEquals("f()// c\ng[x{}\n", editor.document.text)
  }

  @Test
  fun `a typed quote is paired, and typed again steps over the closing one`() {
    val editor = SwiftFixture.editor("let s = \n")
    // Offset 8 is the end of "let s = ", so the quote gets its pair.
    editor.type(8, "\"")
    assertEquals("let s = \"\"\n", editor.document.text)
    // A quote typed at 9, just before the closing quote, leaves the text unchanged and moves the
    // caret past that quote to 10.
    editor.type(9, "\"")
    assertEquals("let s = \"\"\n", editor.document.text)
    assertEquals(10, onEdt { editor.textPane.caretPosition })
  }

  @Test
  fun `comment line toggles the commenter's prefix on the selected lines`() {
    val editor = SwiftFixture.editor("let a = 1\n  let b = 2\nlet c = 3\n")
    // Lines start at 0, 10 and 22, so the selection 2 to 14 touches the first two lines. Both get
    // "//" at column 0, even the indented one.
    onEdt { editor.textPane.select(2, 14); editor.commentLine() }
    assertEquals("//let a = 1\n//  let b = 2\nlet c = 3\n", editor.document.text)
    // After commenting, the second line spans 12 to 24, so the selection 0 to 16 covers exactly
    // the two commented lines and the prefix is removed from both.
    onEdt { editor.textPane.select(0, 16); editor.commentLine() }
    assertEquals("let a = 1\n  let b = 2\nlet c = 3\n", editor.document.text)
  }

  @Test
  fun `multi-line braces and block comments fold to their placeholders and edits still reach the document`() {
    val editor = SwiftFixture.editor(SAMPLE)
    // Each fold is shown by the first line of its text, so the multi-line block comment appears as
    // its opening line.
    val folded = editor.folds.map { SAMPLE.substring(it.range.startOffset, it.range.endOffset).lines().first() }
    // Folds appear for the protocol body, the comment, and the enum, struct, class, add and
    // extension bodies. The one-line draw() body in the extension gets none.
    assertEquals(listOf("{", "/* Colours that a shape", "{", "{", "{", "{", "{"), folded)
    // Picks the fold that starts at the opening brace of Canvas.
    val body = editor.folds.first { it.range.startOffset == SAMPLE.indexOf("{", SAMPLE.indexOf("class Canvas")) }
    onEdt { editor.toggleFold(body) }
    assertTrue("class Canvas {...}\n\nextension" in onEdt { editor.textPane.text })
    // The caret is placed at the end of the folded pane's text. The edit must still land at the
    // end of the document, so pane offsets have to be mapped back past the hidden body.
    editor.type(onEdt { editor.textPane.document.length }, "// end")
    assertEquals("$SAMPLE// end", editor.document.text)
    onEdt { editor.toggleFold(body) }
    // Unfolding restores the full text in the pane, including the edit made while folded.
    assertEquals("$SAMPLE// end", onEdt { editor.textPane.text })
  }

  @Test
  fun `breadcrumbs show the declarations around the caret`() {
    val editor = SwiftFixture.editor(SAMPLE)
    // The caret inside add's body gives the chain of declarations around it.
    onEdt { editor.textPane.caretPosition = SAMPLE.indexOf("shapes.append") }
    val crumbs = onEdt { editor.breadcrumbs.components.filterIsInstance<JLabel>().map { it.text } }
    // The middle label is the separator between crumbs, and add is shown with its parameter types
    // only.
    assertEquals(listOf("Canvas", "\u203A", "add(Drawable, Point)"), crumbs)
    onEdt { editor.textPane.caretPosition = 0 }
    // At offset 0, before any declaration, no Canvas crumb remains.
    assertFalse(onEdt { editor.breadcrumbs.components.filterIsInstance<JLabel>().any { it.text == "Canvas" } })
  }

  @Test
  fun `the structure view lists each declaration under its type`() {
    val psi = SwiftFixture.psiFile(SAMPLE)
    // The factory is looked up through the extension point, so this also checks that one is
    // registered for SwiftLanguage.
    val factory = LanguageExtension<PsiStructureViewFactory>("com.intellij.lang.psiStructureViewFactory").forLanguage(SwiftLanguage)
    val root = (factory.getStructureViewBuilder(psi) as TreeBasedStructureViewBuilder).createStructureViewModel(null).getRoot()
    assertEquals(psi.name, root.getPresentation().presentableText)
    // Point appears twice, once for the struct and once for the extension that adds draw().
    // Argument labels and parameter names are dropped from add.
    assertEquals(
      "Drawable{draw(): String},Colour{red,green,blue},Point{x: Double,y: Double,origin},Canvas{shapes: [Drawable],title,add(Drawable, Point)},Point{draw(): String}",
      SwiftFixture.outline(SAMPLE),
    )
  }
}
