// Stand-in for Jewel's markdown styling (org.jetbrains.jewel.markdown.rendering.MarkdownStyling):
// the text styles, spacings and colours of each kind of markdown block.
package org.jetbrains.jewel.markdown.rendering

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import org.jetbrains.jewel.foundation.theme.GlobalColors

class InlinesStyling(
  val textStyle: TextStyle,
  val inlineCode: SpanStyle,
  val link: SpanStyle,
  val emphasis: SpanStyle,
  val strongEmphasis: SpanStyle,
)

/**
 * Holds no styling for images or HTML blocks, which Jewel's styling has; the renderer here draws
 * HTML blocks in the fenced code style and images as their alternative text.
 */
class MarkdownStyling(
  val blockVerticalSpacing: Dp,
  val paragraph: Paragraph,
  val heading: Heading,
  val blockQuote: BlockQuote,
  val code: Code,
  val list: List,
  val thematicBreak: ThematicBreak,
) {
  class Paragraph(val inlinesStyling: InlinesStyling)

  class Heading(val h1: HN, val h2: HN, val h3: HN, val h4: HN, val h5: HN, val h6: HN) {
    /** One heading level. */
    class HN(val inlinesStyling: InlinesStyling, val padding: PaddingValues, val underlineWidth: Dp, val underlineColor: Color, val underlineGap: Dp)

    fun level(level: Int): HN = listOf(h1, h2, h3, h4, h5, h6)[(level - 1).coerceIn(0, 5)]
  }

  class BlockQuote(val padding: PaddingValues, val lineWidth: Dp, val lineColor: Color)

  class Code(val indented: Indented, val fenced: Fenced) {
    class Indented(val editorTextStyle: TextStyle, val padding: PaddingValues, val shape: Shape, val background: Color, val borderWidth: Dp, val borderColor: Color)

    class Fenced(val editorTextStyle: TextStyle, val padding: PaddingValues, val shape: Shape, val background: Color, val borderWidth: Dp, val borderColor: Color)
  }

  class List(val ordered: Ordered, val unordered: Unordered) {
    class Ordered(
      val numberStyle: TextStyle,
      val numberContentGap: Dp,
      val numberMinWidth: Dp,
      val itemVerticalSpacing: Dp,
      val itemVerticalSpacingTight: Dp,
      val padding: PaddingValues,
    )

    class Unordered(
      val bullet: Char?,
      val bulletStyle: TextStyle,
      val bulletContentGap: Dp,
      val markerMinWidth: Dp,
      val itemVerticalSpacing: Dp,
      val itemVerticalSpacingTight: Dp,
      val padding: PaddingValues,
    )
  }

  class ThematicBreak(val padding: PaddingValues, val lineWidth: Dp, val lineColor: Color)

  companion object {
    /** Styling from a theme's text styles and colours. */
    fun create(textStyle: TextStyle, editorTextStyle: TextStyle, colors: GlobalColors, isDark: Boolean): MarkdownStyling {
      val link = if (isDark) Color(0xFF548AF7) else Color(0xFF2E55A3)
      val codeBackground = if (isDark) Color(0xFF1E1F22) else Color(0xFFF7F8FA)
      fun inlines(style: TextStyle) =
        InlinesStyling(
          textStyle = style,
          inlineCode = SpanStyle(fontFamily = FontFamily.Monospace, fontSize = style.fontSize * 0.95, background = codeBackground),
          link = SpanStyle(color = link, textDecoration = TextDecoration.Underline),
          emphasis = SpanStyle(fontStyle = FontStyle.Italic),
          strongEmphasis = SpanStyle(fontWeight = FontWeight.Bold),
        )
      fun heading(scale: Float, underline: Boolean) =
        Heading.HN(
          inlines(textStyle.copy(fontSize = textStyle.fontSize * scale, fontWeight = FontWeight.SemiBold, lineHeight = TextUnit.Unspecified)),
          PaddingValues(top = 12.dp, bottom = 8.dp),
          if (underline) 1.dp else 0.dp,
          colors.borders.normal,
          4.dp,
        )
      val code = editorTextStyle.copy(lineHeight = 1.4.em)
      return MarkdownStyling(
        blockVerticalSpacing = 12.dp,
        paragraph = Paragraph(inlines(textStyle)),
        heading = Heading(heading(2f, true), heading(1.5f, true), heading(1.25f, false), heading(1f, false), heading(0.875f, false), heading(0.85f, false)),
        blockQuote = BlockQuote(PaddingValues(start = 12.dp), 3.dp, colors.borders.normal),
        code =
          Code(
            Code.Indented(code, PaddingValues(8.dp), RoundedCornerShape(4.dp), codeBackground, 1.dp, colors.borders.normal),
            Code.Fenced(code, PaddingValues(8.dp), RoundedCornerShape(4.dp), codeBackground, 1.dp, colors.borders.normal),
          ),
        list =
          List(
            List.Ordered(textStyle, 4.dp, 16.dp, 8.dp, 4.dp, PaddingValues(start = 6.dp)),
            List.Unordered('•', textStyle, 6.dp, 16.dp, 8.dp, 4.dp, PaddingValues(start = 6.dp)),
          ),
        thematicBreak = ThematicBreak(PaddingValues(vertical = 8.dp), 1.dp, colors.borders.normal),
      )
    }
  }
}
