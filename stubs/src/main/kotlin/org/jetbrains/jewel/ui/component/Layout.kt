// Stand-in for Jewel's layout pieces (org.jetbrains.jewel.ui.component): tooltips, dividers, group
// headers, the spinning progress indicator, a vertically scrolling container with a scroll bar, a
// two-pane split layout with a draggable divider, links and the text area.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation as DragOrientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.ScrollState as FoundationScrollState
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke as DrawStroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.component.styling.LinkUnderlineBehavior
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle
import org.jetbrains.jewel.ui.theme.groupHeaderStyle
import org.jetbrains.jewel.ui.theme.linkStyle
import org.jetbrains.jewel.ui.theme.popupContainerStyle
import org.jetbrains.jewel.ui.theme.textAreaStyle

/** Shows [tooltip] in a small popup, placed by [tooltipPlacement], while the pointer rests on [content]. */
@Composable
fun Tooltip(
  tooltip: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  tooltipPlacement: TooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(0.dp, 16.dp)),
  content: @Composable () -> Unit,
) {
  if (!enabled) {
    Box(modifier) { content() }
    return
  }
  val style = JewelTheme.popupContainerStyle
  // The show delay is fixed at 500 ms here, and the colours come from the popup container style;
  // Jewel's Tooltip takes both its delay and its colours from the tooltip style.
  TooltipArea(
    tooltip = {
      val shape = RoundedCornerShape(4.dp)
      Box(Modifier.background(style.colors.background, shape).border(1.dp, style.colors.border, shape).padding(horizontal = 8.dp, vertical = 6.dp)) {
        tooltip()
      }
    },
    modifier = modifier,
    delayMillis = 500,
    tooltipPlacement = tooltipPlacement,
    content = content,
  )
}

@Composable
fun Divider(
  orientation: Orientation,
  modifier: Modifier = Modifier,
  color: Color = JewelTheme.globalColors.borders.normal,
  thickness: Dp = 1.dp,
) {
  val line = if (orientation == Orientation.Horizontal) Modifier.fillMaxWidth().height(thickness) else Modifier.fillMaxHeight().width(thickness)
  Box(modifier.then(line).background(color))
}

/** A label followed by a divider that fills the rest of the row. */
@Composable
fun GroupHeader(text: String, modifier: Modifier = Modifier) {
  val style = JewelTheme.groupHeaderStyle
  Row(modifier, verticalAlignment = Alignment.CenterVertically) {
    Text(text, Modifier.padding(end = style.metrics.indent))
    Divider(Orientation.Horizontal, Modifier.weight(1f), style.colors.divider, style.metrics.dividerThickness)
  }
}

/** An arc turning once a second. */
@Composable
fun CircularProgressIndicator(modifier: Modifier = Modifier, strokeWidth: Dp = 2.dp, color: Color = JewelTheme.globalColors.text.info) {
  // This stub draws a 270-degree arc that turns once a second; Jewel's indicator instead steps
  // through the frames of a spinner icon at the frame time its style sets.
  val rotation by rememberInfiniteTransition(label = "progress").animateFloat(0f, 360f, infiniteRepeatable(tween(1000, easing = LinearEasing)), label = "progress rotation")
  Canvas(modifier.size(16.dp).rotate(rotation)) {
    val stroke = strokeWidth.toPx()
    drawArc(color, 0f, 270f, false, topLeft = androidx.compose.ui.geometry.Offset(stroke / 2, stroke / 2), size = androidx.compose.ui.geometry.Size(size.width - stroke, size.height - stroke), style = DrawStroke(stroke, cap = StrokeCap.Round))
  }
}

/** A column that scrolls vertically, with a scroll bar on its right edge. */
@Composable
fun VerticallyScrollableContainer(
  modifier: Modifier = Modifier,
  scrollState: ScrollState = rememberScrollState(),
  content: @Composable ColumnScope.() -> Unit,
) {
  Box(modifier) {
    Column(Modifier.verticalScroll(scrollState).padding(end = 8.dp)) { content() }
    // The scroll bar takes the height of the content (up to the container's), not the most it may have.
    Box(Modifier.matchParentSize()) { VerticalScrollbar(rememberScrollbarAdapter(scrollState), Modifier.align(Alignment.CenterEnd).fillMaxHeight()) }
  }
}

/** Where the divider of a split layout sits, as a fraction of the width. */
class SplitLayoutState(initialSplitPosition: Float) {
  var dividerPosition by mutableFloatStateOf(initialSplitPosition)
}

@Composable
fun rememberSplitLayoutState(initialSplitPosition: Float = 0.5f): SplitLayoutState = remember { SplitLayoutState(initialSplitPosition) }

/** Two panes side by side; dragging the divider between them moves it. */
@Composable
fun HorizontalSplitLayout(
  first: @Composable () -> Unit,
  second: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  firstPaneMinWidth: Dp = 0.dp,
  secondPaneMinWidth: Dp = 0.dp,
  state: SplitLayoutState = rememberSplitLayoutState(),
  dividerColor: Color = JewelTheme.globalColors.borders.normal,
) {
  BoxWithConstraints(modifier) {
    val widthPx = constraints.maxWidth.toFloat().coerceAtLeast(1f)
    val density = LocalDensity.current
    // Each pane keeps its minimum width while there is room for both.
    val min = with(density) { (firstPaneMinWidth.toPx() / widthPx).coerceAtMost(0.5f) }
    val max = with(density) { 1f - (secondPaneMinWidth.toPx() / widthPx).coerceAtMost(0.5f) }
    val drag = rememberDraggableState { delta -> state.dividerPosition = (state.dividerPosition + delta / widthPx).coerceIn(min, max) }
    Row(Modifier.fillMaxSize()) {
      Box(Modifier.weight(state.dividerPosition).fillMaxHeight()) { first() }
      Box(
        Modifier.width(1.dp).fillMaxHeight().background(dividerColor)
          .pointerHoverIcon(PointerIcon(java.awt.Cursor(java.awt.Cursor.E_RESIZE_CURSOR)))
          .draggable(drag, DragOrientation.Horizontal)
      )
      Box(Modifier.weight(1f - state.dividerPosition).fillMaxHeight()) { second() }
    }
  }
}

/** Clickable text in the link colour, underlined as the style says. */
@Composable
fun Link(
  text: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  textStyle: TextStyle = LocalTextStyle.current,
  style: LinkStyle = JewelTheme.linkStyle,
) {
  val interactionSource = remember { MutableInteractionSource() }
  val state = rememberButtonState(interactionSource, enabled)
  val color =
    when {
      !enabled -> style.colors.contentDisabled
      state.isPressed -> style.colors.contentPressed
      state.isHovered -> style.colors.contentHovered
      state.isFocused -> style.colors.contentFocused
      else -> style.colors.content
    }
  val underline = enabled && (style.underlineBehavior == LinkUnderlineBehavior.ShowAlways || state.isHovered)
  Text(
    text,
    modifier.clickable(interactionSource, null, enabled, onClick = onClick).pointerHoverIcon(PointerIcon.Hand),
    color = color,
    style = textStyle.copy(textDecoration = if (underline) TextDecoration.Underline else null),
  )
}

/** A bordered multi-line text input bound to [state]; [placeholder] shows while it is empty. */
@Composable
fun TextArea(
  state: TextFieldState,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  readOnly: Boolean = false,
  undecorated: Boolean = false,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
  style: TextAreaStyle = JewelTheme.textAreaStyle,
  decorationBoxModifier: Modifier = Modifier,
  placeholder: @Composable (() -> Unit)? = null,
  onTextLayout: (TextLayoutResult) -> Unit = {},
  scrollState: ScrollState = rememberScrollState(),
) {
  val interactionSource = remember { MutableInteractionSource() }
  val focused by interactionSource.collectIsFocusedAsState()
  val colors = style.colors
  val shape = RoundedCornerShape(style.metrics.cornerSize)
  val contentColor = if (!enabled) colors.contentDisabled else if (focused) colors.focusedContent else colors.content
  BasicTextField(
    state,
    modifier,
    enabled = enabled,
    readOnly = readOnly,
    textStyle = textStyle.copy(color = contentColor),
    lineLimits = TextFieldLineLimits.MultiLine(),
    onTextLayout = { result -> result()?.let(onTextLayout) },
    interactionSource = interactionSource,
    cursorBrush = SolidColor(colors.content),
    scrollState = scrollState,
    decorator = { innerTextField ->
      val decorated =
        if (undecorated) decorationBoxModifier
        else decorationBoxModifier.background(colors.background, shape).border(style.metrics.borderWidth, if (focused) colors.borderFocused else colors.border, shape)
      Box(decorated.padding(style.metrics.contentPadding)) {
        if (state.text.isEmpty() && placeholder != null) {
          androidx.compose.runtime.CompositionLocalProvider(LocalContentColor provides colors.placeholder) { placeholder() }
        }
        innerTextField()
      }
    },
  )
}
