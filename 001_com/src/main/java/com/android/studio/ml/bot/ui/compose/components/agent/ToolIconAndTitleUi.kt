package com.android.studio.ml.bot.ui.compose.components.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon

import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.typography

/**
 * The size of the icon displayed in a tool call panel.
 */
val ToolCallIconSize = 16.dp

/**
 * The title of a tool call persistent interface.
 *
 * First the [keyedIcon], then the [title]. Not actionable.
 *
 * @param keyedIcon The icon to display, must be a known icon.
 * @param title The keyword or summary of the question/answer.
 * @param singleLine Whether the title should be displayed on a single line.
 */
@Composable
fun ToolIconAndTitle(
  keyedIcon: KeyedIcon?,
  title: String,
  collapsed: Boolean,
  modifier: Modifier = Modifier,
  singleLine: Boolean = false,
  onTextLayout: (TextLayoutResult) -> Unit = {},
) {
  ToolIconAndTitle(
    iconContent =
      if (keyedIcon != null) {
        {
          // The cast throws ClassCastException if the key is not a KnownIcon. Callers must only
          // pass known icons, as the parameter doc requires.
          KnownIcon(
            icon = keyedIcon as KnownIcon,
            modifier = Modifier.size(ToolCallIconSize).alpha(if (collapsed) .7f else 1f),
          )
        }
      } else null,
    title = title,
    collapsed = collapsed,
    singleLine = singleLine,
    modifier = modifier,
    onTextLayout = onTextLayout,
  )
}

/**
 * The title of a tool call persistent interface.
 *
 * First the [icon], then the [title]. Not actionable.
 *
 * @param icon The icon to display.
 * @param title The keyword or summary of the question/answer.
 */
@Composable
fun ToolIconAndTitle(
  icon: IconKey?,
  title: String,
  collapsed: Boolean,
  modifier: Modifier = Modifier,
  singleLine: Boolean = false,
  onTextLayout: (TextLayoutResult) -> Unit = {},
) {
  ToolIconAndTitle(
    iconContent = if (icon != null) { { ToolIcon(icon, collapsed) } } else null,
    title = title,
    collapsed = collapsed,
    singleLine = singleLine,
    modifier = modifier,
    onTextLayout = onTextLayout,
  )
}

/**
 * AnnotatedString variant of the IconKey overload, for titles with styled spans. It behaves the
 * same otherwise.
 */
@Composable
fun ToolIconAndTitle(
  icon: IconKey?,
  title: AnnotatedString,
  collapsed: Boolean,
  modifier: Modifier = Modifier,
  singleLine: Boolean = false,
  onTextLayout: (TextLayoutResult) -> Unit = {},
) {
  ToolIconAndTitle(
    iconContent = if (icon != null) { { ToolIcon(icon, collapsed) } } else null,
    title = title,
    collapsed = collapsed,
    singleLine = singleLine,
    modifier = modifier,
    onTextLayout = onTextLayout,
  )
}

/**
 * Shared by the IconKey overloads. Its size and collapsed alpha must stay in step with the
 * KnownIcon branch above.
 */
@Composable
fun ToolIcon(icon: IconKey, collapsed: Boolean) {
  // Decorative only: contentDescription is null because the title text carries the meaning.
  Icon(
    key = icon,
    contentDescription = null,
    modifier = Modifier.size(ToolCallIconSize).alpha(if (collapsed) .7f else 1f),
  )
}

/**
 * The title of a tool call persistent interface.
 *
 * First the [iconContent], then the [title]. Not actionable.
 *
 * @param iconContent The icon to display.
 * @param title The keyword or summary of the question/answer.
 */
@VisibleForTesting
@Composable
fun ToolIconAndTitle(
  iconContent: (@Composable RowScope.() -> Unit)?,
  title: String,
  collapsed: Boolean,
  singleLine: Boolean,
  modifier: Modifier = Modifier,
  onTextLayout: (TextLayoutResult) -> Unit = {},
) {
  ToolIconAndTitle(
    iconContent = iconContent,
    modifier = modifier,
    titleContent = {
      ToolTitle(
        title = title,
        collapsed = collapsed,
        singleLine = singleLine,
        alignToIcon = iconContent != null,
        onTextLayout = onTextLayout,
      )
    },
  )
}

/**
 * AnnotatedString counterpart of the String overload above. Keep the ToolTitle arguments identical
 * between them.
 */
@VisibleForTesting
@Composable
fun ToolIconAndTitle(
  iconContent: (@Composable RowScope.() -> Unit)?,
  title: AnnotatedString,
  collapsed: Boolean,
  singleLine: Boolean,
  modifier: Modifier = Modifier,
  onTextLayout: (TextLayoutResult) -> Unit = {},
) {
  ToolIconAndTitle(
    iconContent = iconContent,
    modifier = modifier,
    titleContent = {
      ToolTitle(
        title = title,
        collapsed = collapsed,
        singleLine = singleLine,
        alignToIcon = iconContent != null,
        onTextLayout = onTextLayout,
      )
    },
  )
}

@Composable
fun ToolTitle(
  title: String,
  collapsed: Boolean,
  singleLine: Boolean,
  alignToIcon: Boolean,
  modifier: Modifier = Modifier,
  onTextLayout: (TextLayoutResult) -> Unit = {},
) {
  // A single line ellipsizes past one line. Otherwise the line count is unlimited and Clip only
  // applies to overflow of the bounds.
  Text(
    text = title,
    style = JewelTheme.typography.medium,
    color =
      if (collapsed)
        StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor
      else JewelTheme.globalColors.text.normal,

    overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
    maxLines = if (singleLine) 1 else Int.MAX_VALUE,
    onTextLayout = onTextLayout,
    modifier =
      modifier.then(
        if (alignToIcon) {
          // We only need to apply padding if the title *requires* alignment with an icon
          with(LocalDensity.current) {
            // Despite the name, this value is in dp. toDp converts the sp font size using the
            // current density's font scale, so the padding shrinks as the user's text scale grows.
            val fontHeightPx = JewelTheme.typography.medium.fontSize.toDp()
            // Top padding is 8dp minus half the font size minus 1dp, floored at zero so it never
            // goes negative. For example, a 13dp font gives 8 - 6.5 - 1 = 0.5dp, and any font of
            // 14dp or more gives 0dp. The 8dp is half of ToolCallIconSize (16dp).
            val paddingDp = (8.dp - (fontHeightPx / 2f) - 1.dp).coerceAtLeast(0.dp)
            Modifier.padding(top = paddingDp)
          }
        } else {
          Modifier
        }
      ),
  )
}

/**
 * Mirrors the String ToolTitle except for the text type. Styling and padding logic are duplicated
 * and must be kept in sync.
 */
@Composable
fun ToolTitle(
  title: AnnotatedString,
  collapsed: Boolean,
  singleLine: Boolean,
  alignToIcon: Boolean,
  modifier: Modifier = Modifier,
  onTextLayout: (TextLayoutResult) -> Unit = {},
) {
  Text(
    text = title,
    style = JewelTheme.typography.medium,
    color =
      if (collapsed)
        StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.foregroundColor
      else JewelTheme.globalColors.text.normal,

    overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
    maxLines = if (singleLine) 1 else Int.MAX_VALUE,
    onTextLayout = onTextLayout,
    modifier =
    modifier.then(
      if (alignToIcon) {
        // We only need to apply padding if the title *requires* alignment with an icon
        with(LocalDensity.current) {
          val fontHeightPx = JewelTheme.typography.medium.fontSize.toDp()
          // Same formula as the String overload: 8dp minus half the font size minus 1dp, never
          // below zero. Change both together or the two title kinds will sit at different heights
          // beside the icon.
          val paddingDp = (8.dp - (fontHeightPx / 2f) - 1.dp).coerceAtLeast(0.dp)
          Modifier.padding(top = paddingDp)
        }
      } else {
        Modifier
      }
    ),
  )
}

/**
 * The title of a tool call persistent interface.
 *
 * First the [iconContent], then the [titleContent]
 *
 * @param iconContent The icon to display.
 * @param titleContent The content to display to the right of the icon.
 */
@Composable
fun ToolIconAndTitle(
    iconContent: (@Composable RowScope.() -> Unit)?,
    modifier: Modifier = Modifier,
    titleContent: @Composable () -> Unit,
) {
    DisableSelection {
        // overrideDescendants forces the default pointer over the whole row, so text children
        // never show their own text cursor. DisableSelection also keeps the title out of any
        // surrounding selection.
        Row(
            modifier = modifier.pointerHoverIcon(icon = PointerIcon.Default, overrideDescendants = true),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no icon, the title is the only child and starts at the row's edge without the
            // 4dp gap.
            if (iconContent != null) {
                iconContent()
            }

            // The title is always composed, even when empty, so onTextLayout still fires.
            titleContent()
        }
    }
}
