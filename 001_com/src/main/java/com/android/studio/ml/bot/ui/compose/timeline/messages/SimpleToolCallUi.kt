package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.components.CollapsibleContent
import com.google.studiobot.ui.V2Bundle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.ToggleableIconButton
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * A composable that renders a collapsible UI component for a tool call. The collapsed state is
 * kept internally and starts out collapsed.
 *
 * @param iconAndTitle A composable lambda function that renders the icon and title of the
 *   collapsible UI component. The composable has two parameters: the RowScope that is being
 *   rendered within, and whether the item is currently collapsed.
 * @param modifier A Modifier to be applied to the outermost container.
 * @param secondaryText A composable lambda function that renders additional text
 *   to be displayed inline with the icon and title. The composable has a single parameter:
 *   the RowScope that is being rendered within.
 * @param action An optional function to render an action. This function will be called only when
 *   the collapsible component is expanded or hovered/focused. The composable has a single parameter:
 *   the RowScope that is being rendered within.
 * @param toolContent A composable function that renders the content of the collapsible UI
 *   component.
 */
@Composable
fun SimpleToolCallUi(
  iconAndTitle: @Composable (RowScope.(isCollapsed: Boolean) -> Unit),
  modifier: Modifier = Modifier,
  secondaryText: @Composable (RowScope.() -> Unit)? = null,
  action: @Composable (RowScope.() -> Unit)? = null,
  toolContent: @Composable () -> Unit,
) {
  // rememberSaveable keeps the collapsed flag when saved state is restored, not just across
  // recompositions. It starts as true, so the item first appears collapsed.
  val localCollapsed = rememberSaveable { mutableStateOf(true) }
  var collapsed by localCollapsed
  // Keyed on the state holder so the same lambda instance is reused across recompositions. Writing
  // through the delegate updates localCollapsed.
  val onCollapsedChange = remember(localCollapsed) { { value: Boolean -> collapsed = value } }

  // Delegates to the controlled overload, so both entry points render the same way.
  SimpleToolCallUi(
    iconAndTitle, collapsed, onCollapsedChange, modifier, secondaryText, action, toolContent
  )
}

/**
 * A composable that renders a collapsible UI component for a tool call, with the collapsed state
 * controlled by the caller.
 *
 * @param iconAndTitle A composable lambda function that renders the icon and title of the
 *   collapsible UI component. The composable has two parameters: the RowScope that is being
 *   rendered within, and whether the item is currently collapsed.
 * @param collapsed Whether the content is collapsed or not.
 * @param onCollapsedChange Callback when the collapsed status changes.
 * @param modifier A Modifier to be applied to the outermost container.
 * @param secondaryText A composable lambda function that renders additional text
 *   to be displayed inline with the icon and title. The composable has a single parameter:
 *   the RowScope that is being rendered within.
 * @param action An optional function to render an action. This function will be called only when
 *   the collapsible component is expanded or hovered/focused. The composable has a single parameter:
 *   the RowScope that is being rendered within.
 * @param toolContent A composable function that renders the content of the collapsible UI
 *   component.
 */
@Composable
fun SimpleToolCallUi(
  iconAndTitle: @Composable (RowScope.(isCollapsed: Boolean) -> Unit),
  collapsed: Boolean,
  onCollapsedChange: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
  secondaryText: @Composable (RowScope.() -> Unit)? = null,
  action: @Composable (RowScope.() -> Unit)? = null,
  toolContent: @Composable () -> Unit,
) {
  Column(
    modifier = modifier.fillMaxWidth()
      .padding(start = 4.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start) {

    // One source is shared with the button so that its hover and focus decide whether the action
    // and chevron appear.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()
    // The checked value passed by the button is ignored. The toggle is computed from collapsed,
    // which is a remember key, so the lambda never flips a stale value.
    val onClick =
      remember(onCollapsedChange, collapsed) { { _: Boolean -> onCollapsedChange(!collapsed) } }

    // checked means expanded, hence the negation.
    ToggleableIconButton(
      checked = !collapsed,
      onCheckedChange = onClick,
      modifier = Modifier.pointerHoverIcon(PointerIcon.Default),
      interactionSource = interactionSource) { state ->
      Row(
        modifier = Modifier.padding(
          horizontal = 4.dp,
          vertical = 2.dp
        ),
          horizontalArrangement = Arrangement
            .spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically) {
        iconAndTitle(collapsed)
          if (secondaryText != null) {
            // Excludes the header text from any enclosing selection, so clicking to toggle does
            // not start a text selection.
            DisableSelection { secondaryText() }
          }

        // If not hovered/focused and collapsed, don't show icons
        if (!isHovered && !isFocused && collapsed) return@Row

        // These spacers add to the row's 4dp spacing. The gap before the action is 4 + 5 + 4 =
        // 13dp, and the gap between the action and the chevron is 4 + 2 + 4 = 10dp.
        if (action != null) {
          Spacer(Modifier.width(5.dp))
          action()
          Spacer(Modifier.width(2.dp))
        }

        // The chevron points down while collapsed, offering to expand; its tooltip says so.
        val icon =
          if (collapsed) AllIconsKeys.General.ChevronDown else AllIconsKeys.General.ChevronUp
        val label = V2Bundle.message(if (collapsed) "sml.studiobot.v2.trajectory.action.showMore" else "sml.studiobot.v2.trajectory.action.showLess")
        Tooltip(tooltip = { Text(label) }) { Icon(icon, label) }
      }
    }

    // Animates the gap above the content between 0dp when collapsed and 4dp when expanded.
    val topPadding by animateDpAsState(when {
      collapsed -> 0.dp
      else -> 4.dp
    })

    CollapsibleContent(collapsed, modifier = Modifier.padding(top = topPadding)) {
      ToolCallContainer(modifier = Modifier.fillMaxWidth(), padding = PaddingValues(0.dp)) {
        toolContent()
      }
    }
  }
}
