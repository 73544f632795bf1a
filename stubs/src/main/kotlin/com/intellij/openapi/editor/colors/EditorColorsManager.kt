// Stand-in for the platform's colour scheme manager (com.intellij.openapi.editor.colors.EditorColorsManager):
// one scheme, the stand-in host's (StandinColorScheme), as the global and the visible one.
package com.intellij.openapi.editor.colors

import com.intellij.idea.StandinColorScheme
import com.intellij.openapi.editor.markup.TextAttributes
import java.awt.Color

class EditorColorsManager private constructor() {
  val globalScheme: EditorColorsScheme = object : EditorColorsScheme {
    override fun getAttributes(key: TextAttributesKey?): TextAttributes =
      StandinColorScheme.get(key)?.let { TextAttributes(it.foreground, it.background, null, null, it.fontStyle) } ?: TextAttributes()

    // Two keys get fixed colours whatever the theme and the rest get null; the platform reads them
    // from the active scheme.
    override fun getColor(key: ColorKey?): Color? =
      when {
        key === EditorColors.LINE_NUMBERS_COLOR -> Color(0xAE, 0xB3, 0xC2)
        key === EditorColors.CARET_ROW_COLOR -> Color(0xF5, 0xF8, 0xFE)
        else -> null
      }

    override fun getDefaultBackground(): Color = Color.WHITE
  }

  val activeVisibleScheme: EditorColorsScheme? get() = globalScheme

  companion object {
    private val INSTANCE = EditorColorsManager()

    @JvmStatic fun getInstance(): EditorColorsManager = INSTANCE
  }
}
