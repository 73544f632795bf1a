package com.google.studiobot.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.querybox.QueryBoxState
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

/** How reference chips are drawn. */
data class InlineChipParameters(val cornerRadius: Int, val textColor: Color)

@Composable
fun getDefaultInlineChipParameters(): InlineChipParameters = InlineChipParameters(4, JewelTheme.globalColors.text.normal)

/** Text with chips laid over it keeps the base style, so each chip covers exactly the span it stands for. */
@Composable
fun chipAwareTextStyle(baseStyle: TextStyle): TextStyle = baseStyle.copy(color = JewelTheme.globalColors.text.normal)

/**
 * The text to draw under the chips of [existingReferences]: each span keeps its width and is left
 * blank, for the chip drawn over it. [isChipExists] says the text already holds the chips' names.
 */
fun transformTextForChip(
  text: String,
  existingReferences: List<QueryBoxState.InlineReference>,
  textMeasurer: TextMeasurer,
  textStyle: TextStyle,
  density: Density,
  isChipExists: Boolean,
  params: InlineChipParameters,
): Pair<AnnotatedString, List<QueryBoxState.InlineReference>> {
  val references = existingReferences.filter { it.range.length > 0 && it.range.end <= text.length }.sortedBy { it.range.start }
  val annotated = buildAnnotatedString {
    var at = 0
    for (reference in references) {
      if (reference.range.start < at) continue
      append(text.substring(at, reference.range.start))
      withStyle(SpanStyle(color = Color.Transparent)) { append(text.substring(reference.range.start, reference.range.end)) }
      at = reference.range.end
    }
    append(text.substring(at))
  }
  return annotated to references
}

/** Draws a chip over the span of each of [inlineReferences] in the laid-out text; a click on one calls [onChipClick]. */
@Composable
fun ReferenceChipsOverlay(
  textLayoutResult: TextLayoutResult?,
  inlineReferences: List<QueryBoxState.InlineReference>,
  scrollState: ScrollState,
  chipColor: Color,
  onChipClick: (QueryBoxState.InlineReference) -> Unit,
  baseStyle: TextStyle,
) {
  val layout = textLayoutResult ?: return
  val density = LocalDensity.current
  for (reference in inlineReferences) {
    if (reference.range.end > layout.layoutInput.text.length) continue
    val box = layout.getBoundingBox(reference.range.start).let { first ->
      val last = layout.getBoundingBox(reference.range.end - 1)
      if (last.top == first.top) first.copy(right = last.right) else first
    }
    with(density) {
      Box(
        Modifier.offset { IntOffset(box.left.toInt(), box.top.toInt() - scrollState.value) }
          .size(box.width.toDp(), box.height.toDp())
          .background(chipColor, RoundedCornerShape(4.dp))
          .clickable { onChipClick(reference) }
          .testTag("queryReferenceChip"),
        contentAlignment = Alignment.Center,
      ) {
        Text(reference.displayName, style = baseStyle, maxLines = 1)
      }
    }
  }
}

/** Places [content] at the end of the row, at most [maxWidthFactor] of its width wide. */
@Composable
fun RightAlignedMaxWidth(maxWidthFactor: Float, content: @Composable () -> Unit) {
  BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
    Box(Modifier.widthIn(max = maxWidth * maxWidthFactor)) { content() }
  }
}
