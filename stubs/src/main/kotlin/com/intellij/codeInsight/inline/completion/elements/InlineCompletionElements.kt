// Stand-in for the IntelliJ Platform's inline completion elements
// (com.intellij.codeInsight.inline.completion.elements): pieces of ghost text shown after the caret,
// each with the colours it takes in an editor.
package com.intellij.codeInsight.inline.completion.elements

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

interface InlineCompletionElement {
  val text: String
}

/** Text with the attributes [getAttributes] gives in an editor. */
class InlineCompletionTextElement(override val text: String, val getAttributes: (Editor) -> TextAttributes) : InlineCompletionElement

/** Text in the colour [getColor] gives in an editor. */
class InlineCompletionColorTextElement(override val text: String, val getColor: (Editor) -> Color) : InlineCompletionElement
