// Stand-in for Jewel's text and icon components (org.jetbrains.jewel.ui.component): text in the
// theme's style and colour, info text, and icons loaded from their keys on the class path.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.geometry.isSpecified
import kotlin.math.roundToInt
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.painter.ResourcePainterProvider

@Composable
fun Text(
  text: AnnotatedString,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  fontSize: TextUnit = TextUnit.Unspecified,
  fontStyle: FontStyle? = null,
  fontWeight: FontWeight? = null,
  lineHeight: TextUnit = TextUnit.Unspecified,
  textAlign: TextAlign? = null,
  overflow: TextOverflow = TextOverflow.Clip,
  softWrap: Boolean = true,
  maxLines: Int = Int.MAX_VALUE,
  inlineContent: Map<String, InlineTextContent> = emptyMap(),
  onTextLayout: (TextLayoutResult) -> Unit = {},
  style: TextStyle = LocalTextStyle.current,
) {
  // The colour comes from the argument, then the style, then the surrounding content colour.
  val textColor = color.takeOrElse { style.color }.takeOrElse { LocalContentColor.current }.takeOrElse { JewelTheme.globalColors.text.normal }
  val merged =
    style.merge(
      TextStyle(
        color = textColor,
        fontSize = fontSize,
        fontStyle = fontStyle,
        fontWeight = fontWeight,
        lineHeight = lineHeight,
        textAlign = textAlign ?: style.textAlign,
      )
    )
  BasicText(text, modifier, merged, onTextLayout, overflow, softWrap, maxLines, inlineContent = inlineContent)
}

@Composable
fun Text(
  text: String,
  modifier: Modifier = Modifier,
  color: Color = Color.Unspecified,
  fontSize: TextUnit = TextUnit.Unspecified,
  fontStyle: FontStyle? = null,
  fontWeight: FontWeight? = null,
  lineHeight: TextUnit = TextUnit.Unspecified,
  textAlign: TextAlign? = null,
  overflow: TextOverflow = TextOverflow.Clip,
  softWrap: Boolean = true,
  maxLines: Int = Int.MAX_VALUE,
  onTextLayout: (TextLayoutResult) -> Unit = {},
  style: TextStyle = LocalTextStyle.current,
) {
  Text(AnnotatedString(text), modifier, color, fontSize, fontStyle, fontWeight, lineHeight, textAlign, overflow, softWrap, maxLines, emptyMap(), onTextLayout, style)
}

/** Secondary text in the theme's info colour. */
@Composable
fun InfoText(text: String, modifier: Modifier = Modifier, fontWeight: FontWeight? = null, style: TextStyle = LocalTextStyle.current) {
  Text(text, modifier, color = JewelTheme.globalColors.text.info, fontWeight = fontWeight, style = style)
}

/** The painter of [key], loaded through its class's class loader. */
@Composable
fun rememberIconPainter(key: IconKey): Painter =
  remember(key) { ResourcePainterProvider.loadPainter(key.path(true), listOfNotNull(key.iconClass.classLoader)) }

@Composable
fun Icon(
  key: IconKey,
  contentDescription: String?,
  modifier: Modifier = Modifier,
  tint: Color = Color.Unspecified,
) {
  Icon(rememberIconPainter(key), contentDescription, modifier, if (tint.isSpecified()) ColorFilter.tint(tint) else null)
}

/** An icon from a class-path resource of the plug-in. */
@Composable
fun Icon(resource: String, contentDescription: String?, modifier: Modifier = Modifier) {
  val painter = remember(resource) { ResourcePainterProvider.loadPainter(resource, listOf(ResourcePainterProvider::class.java.classLoader)) }
  Icon(painter, contentDescription, modifier, null)
}

@Composable
fun Icon(painter: Painter, contentDescription: String?, modifier: Modifier = Modifier, colorFilter: ColorFilter? = null) {
  // Only the description is set here. Jewel's Icon, like Compose Material's, also gives the node
  // the image role.
  val semantics = if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier
  Image(painter, contentDescription = null, modifier = modifier.then(semantics).defaultIconSize(painter), colorFilter = colorFilter)
}

private fun Color.isSpecified() = this != Color.Unspecified

/** 16 dp high, as wide as [painter]'s shape (a word icon is wider), unless the caller's modifier fixes the size. */
private fun Modifier.defaultIconSize(painter: Painter): Modifier =
  layout { measurable, constraints ->
    val default = 16.dp.roundToPx()
    // Width follows the painter's aspect ratio (a 64×32 px painter has aspect 2, so at 1x density
    // the icon lays out 32×16 px) unless the caller fixes the width. Jewel's Icon instead keeps
    // the painter's own intrinsic size and falls back to 16 dp only when that size is unknown.
    val aspect = painter.intrinsicSize.let { if (it.isSpecified && it.height > 0f) it.width / it.height else 1f }
    val width = if (constraints.hasFixedWidth) constraints.maxWidth else (default * aspect).roundToInt().coerceIn(constraints.minWidth, constraints.maxWidth)
    val height = if (constraints.hasFixedHeight) constraints.maxHeight else default.coerceIn(constraints.minHeight, constraints.maxHeight)
    val placeable = measurable.measure(Constraints.fixed(width, height))
    layout(width, height) { placeable.place(0, 0) }
  }
