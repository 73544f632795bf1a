/*
 * Renders a bordered, collapsible card for one tool call: a header row above a body that holds a
 * divider and the caller's tool content. Collapse state is not kept here. The caller passes
 * isCollapsed and receives the requested new value through onCollapsedChange, so the card changes
 * only when the caller feeds that value back. The header shows the icon and title, an optional
 * suffix and action, an optional rollback button, and an expand/collapse button whose icon and
 * label follow the current state.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.AiPluginUiBundle
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.CollapsibleContent

import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Shared outlined Tool Call Container UI for tool call output.
 *
 * @param iconAndTitle content containing the toolcall icon and title
 * @param expandText the text to expand the tool call UI
 * @param collapseText the text to collapse the tool call UI
 * @param isCollapsed if the tool call UI is collapsed
 * @param modifier component modifier
 * @param extraAction additional action suffix next to the collapse/expand button
 */
@Composable
internal fun OutlinedToolCallUi(
  iconAndTitle: @Composable RowScope.(isCollapsed: Boolean) -> Unit,
  expandText: String,
  collapseText: String,
  modifier: Modifier = Modifier,
  isCollapsed: Boolean,
  onCollapsedChange: (Boolean) -> Unit,
  titleSuffix: (@Composable () -> Unit)? = null,
  extraAction: (@Composable () -> Unit)? = null,
  showRollbackIcon: Boolean = false,
  rollbackText: String? = AiPluginUiBundle.message(
    "sml.studiobot.timeline.agent.tool.rollback.icon.default.description"
  ),
  onRollback: () -> Unit = {},
  toolContent: @Composable () -> Unit,
) {
  // Zero container padding lets the full-width divider below reach the card edges, while the
  // header supplies its own 6.dp padding.
  ToolCallContainer(modifier = modifier, padding = PaddingValues(0.dp)) {
    Column(modifier = Modifier.fillMaxWidth()) {
      CollapsibleToolCallHeader(
        iconAndTitle = iconAndTitle,
        isCollapsed = isCollapsed,
        expandText = expandText,
        collapseText = collapseText,
        titleSuffix = titleSuffix,
        action = extraAction,
        showRollbackIcon = showRollbackIcon,
        rollbackText = rollbackText,
        onRollback = onRollback,
        onCollapseClick = onCollapsedChange,
      )
      // Only the divider and tool content are hidden when collapsed, and the header stays visible
      // so the toggle can still be reached.
      CollapsibleContent(collapsed = isCollapsed) {
        Column {
          Divider(
            modifier = Modifier.fillMaxWidth(),
            orientation = Orientation.Horizontal,
            color = StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.borderColor,
          )
          toolContent()
        }
      }
    }
  }
}

/**
 * The caller's modifier is applied only to the outer header row, not to the inner title group or
 * the buttons.
 */
@Composable
private fun CollapsibleToolCallHeader(
  iconAndTitle: @Composable RowScope.(isCollapsed: Boolean) -> Unit,
  isCollapsed: Boolean,
  expandText: String,
  collapseText: String,
  modifier: Modifier = Modifier,
  titleSuffix: (@Composable () -> Unit)? = null,
  action: (@Composable () -> Unit)? = null,
  showRollbackIcon: Boolean = false,
  rollbackText: String?,
  onRollback: () -> Unit = {},
  onCollapseClick: (Boolean) -> Unit,
) {
  Row(
    modifier
      .fillMaxWidth()
      .padding(6.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // weight(1f) gives the title group all the width left after the fixed-size buttons and
    // spacers, so a long title yields space rather than pushing the buttons out.
    Row(
      Modifier.weight(1f),
      horizontalArrangement = Arrangement.spacedBy(2.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The lambda receives isCollapsed so the icon or title can differ between the two states.
      iconAndTitle(isCollapsed)
      titleSuffix?.invoke()
    }
    Spacer(Modifier.width(5.dp))
    action?.invoke()

    // Both conditions must hold: the caller asks for the button, and the feature flag is enabled.
    if (showRollbackIcon && StudioBotFlags.getInstance().isRenderToolRollbackEnabled()) {
      Spacer(Modifier.width(4.dp))
      IconActionButton(
        key = AllIconsKeys.Actions.Rollback,
        contentDescription = rollbackText,
        onClick = onRollback,
        modifier = Modifier.requiredSize(24.dp),
      ) {
        // A null rollbackText is shown as an empty string here, while contentDescription still
        // gets the null.
        Text(rollbackText ?: "")
      }
    }

    Spacer(Modifier.width(4.dp))
    // With isCollapsed = true the button shows Expandall with expandText, and with false it shows
    // Collapseall with collapseText.
    val collapseIcon = if (isCollapsed) AllIconsKeys.Actions.Expandall else AllIconsKeys.Actions.Collapseall
    val collapseContentDescription = if (isCollapsed) expandText else collapseText
    // The click lambda is remembered per isCollapsed and onCollapseClick, so it is rebuilt only
    // when one of them changes. It reports the inverse of the state it was built with.
    IconActionButton(
      key = collapseIcon,
      contentDescription = collapseContentDescription,
      onClick = remember(isCollapsed, onCollapseClick) { { onCollapseClick(!isCollapsed) } },
      modifier = Modifier.requiredSize(24.dp),
    ) {
      Text(collapseContentDescription)
    }
  }
}
