// Stand-in for the platform's editor colour keys (com.intellij.openapi.editor.colors.EditorColors):
// the keys the plug-in reads from the colour scheme.
package com.intellij.openapi.editor.colors

object EditorColors {
  @JvmField val LINE_NUMBERS_COLOR: ColorKey = ColorKey.createColorKey("LINE_NUMBERS_COLOR")
  @JvmField val CARET_ROW_COLOR: ColorKey = ColorKey.createColorKey("CARET_ROW_COLOR")
  @JvmField val REFERENCE_HYPERLINK_COLOR: TextAttributesKey = TextAttributesKey.createTextAttributesKey("CTRL_CLICKABLE")
  @JvmField val TEXT_SEARCH_RESULT_ATTRIBUTES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("TEXT_SEARCH_RESULT_ATTRIBUTES")
  @JvmField val SEARCH_RESULT_ATTRIBUTES: TextAttributesKey = TextAttributesKey.createTextAttributesKey("SEARCH_RESULT_ATTRIBUTES")
}
