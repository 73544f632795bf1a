// Stand-in for the Android IDE's markdown styling factory (com.android.tools.adtui.compose): Jewel
// markdown styling from the theme's colours and given text styles, with the code blocks given.
package com.android.tools.adtui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.GlobalColors
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

data class MarkdownStylingFactory(private val colors: GlobalColors, private val isDark: Boolean) {
  fun createStyling(defaultTextStyle: TextStyle, editorTextStyle: TextStyle, code: MarkdownStyling.Code): MarkdownStyling {
    val base = MarkdownStyling.create(defaultTextStyle, editorTextStyle, colors, isDark)
    return MarkdownStyling(base.blockVerticalSpacing, base.paragraph, base.heading, base.blockQuote, code, base.list, base.thematicBreak)
  }

  /** Code blocks with no background or border, their text at [padding]. */
  fun createUndecoratedCodeStyling(editorTextStyle: TextStyle, padding: PaddingValues): MarkdownStyling.Code =
    MarkdownStyling.Code(
      MarkdownStyling.Code.Indented(editorTextStyle, padding, RectangleShape, Color.Transparent, 0.dp, Color.Transparent),
      MarkdownStyling.Code.Fenced(editorTextStyle, padding, RectangleShape, Color.Transparent, 0.dp, Color.Transparent),
    )
}

val JewelTheme.Companion.markdownFactory: MarkdownStylingFactory
  @Composable get() = MarkdownStylingFactory(globalColors, isDark)
