/*
 * Renders one horizontal toolbar for the change review editor from a ChangeReviewViewModel. The
 * view model's mode is collected as Compose state. Only in guided walkthrough mode does the
 * toolbar show previous and next buttons, which call the navigationController and share its
 * isNavigationEnabled flag. Each of those tooltips joins a bundle message with the first keyboard
 * shortcut of the IDE's PreviousDiff or NextDiff action. After a weighted spacer come the
 * open-in-tool-window button and, when ChangeReviewConfigurable reports settings as visible, a
 * settings button.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.agent.ChangeReviewAgentMode
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel
import com.google.tools.aiplugin.editor.changereview.settings.ChangeReviewConfigurable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.keymap.KeymapUtil
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Top toolbar for the Change Review Editor. */
@Composable
fun ChangeReviewTopToolbar(viewModel: ChangeReviewViewModel, modifier: Modifier = Modifier) {
  val mode by viewModel.mode.collectAsState()
  // Because mode is collected as state, a mode change recomposes the row and adds or removes the
  // navigation buttons.
  val isWalkthroughMode = mode == ChangeReviewAgentMode.GUIDED_WALKTHROUGH

  Row(
    modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).testTag("ChangeReviewTopToolbar"),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    if (isWalkthroughMode) {
      // This flow is collected inside the branch, so it is only observed while the walkthrough
      // buttons exist.
      val isNavigationEnabled by viewModel.navigationController.isNavigationEnabled.collectAsState()

      // Navigate Previous Button
      val previousActionId = "PreviousDiff"
      val previousAction = ActionManager.getInstance().getAction(previousActionId)
      // getAction returns null for an unregistered id, and the tooltip then falls back to the
      // plain message.
      val previousShortcutText = previousAction?.let { action ->
        KeymapUtil.getFirstKeyboardShortcutText(action)
      }
      // The shortcut is appended only when it is non-empty. A shortcut text S gives "message (S)",
      // while a null or empty shortcut leaves just the message.
      val previousTooltipText = ChangeReviewBundle.message("change.review.navigate.previous") +
        if (!previousShortcutText.isNullOrEmpty()) " ($previousShortcutText)" else ""

      Tooltip(
        tooltip = { Text(previousTooltipText) }
      ) {
        IconButton(
          onClick = { viewModel.navigationController.selectPrevious() },
          modifier = Modifier.testTag("NavigatePrevious"),
          enabled = isNavigationEnabled,
        ) {
          // The tooltip text doubles as the content description, so assistive tools also get the
          // shortcut.
          Icon(key = AllIconsKeys.Actions.PreviousOccurence, contentDescription = previousTooltipText)
        }
      }

      Spacer(Modifier.width(4.dp))

      // Navigate Next Button
      val nextActionId = "NextDiff"
      val nextAction = ActionManager.getInstance().getAction(nextActionId)
      val nextShortcutText = nextAction?.let { action ->
        KeymapUtil.getFirstKeyboardShortcutText(action)
      }
      val nextTooltipText = ChangeReviewBundle.message("change.review.navigate.next") +
        if (!nextShortcutText.isNullOrEmpty()) " ($nextShortcutText)" else ""

      Tooltip(
        tooltip = { Text(nextTooltipText) }
      ) {
        IconButton(
          onClick = { viewModel.navigationController.selectNext() },
          modifier = Modifier.testTag("NavigateNext"),
          enabled = isNavigationEnabled,
        ) {
          Icon(key = AllIconsKeys.Actions.NextOccurence, contentDescription = nextTooltipText)
        }
      }
    }

    // A weight of 1 takes all leftover width, pushing the following buttons to the right edge
    // whether or not the navigation buttons are shown.
    Spacer(Modifier.weight(1f))

    // Open in Tool Window button
    OpenConversationInToolWindowButton(viewModel)

    // Settings button, shown only when the settings are visible
    if (ChangeReviewConfigurable.isSettingsVisible()) {
      // This gap is added only together with the settings button, so no trailing space appears
      // when settings are hidden.
      Spacer(Modifier.width(4.dp))
      ChangeReviewSettingsButton(viewModel)
    }
  }
}

/**
 * Opens the review conversation through the view model. The enabled state comes from
 * canShowReviewConversation as read when this composable runs.
 */
@Composable
fun OpenConversationInToolWindowButton(
  viewModel: ChangeReviewViewModel,
) {
  val tooltipText = ChangeReviewBundle.message("change.review.conversation.show.in.agent.pane")
  Tooltip(
    tooltip = { Text(tooltipText) }
  ) {
    IconButton(
      onClick = { viewModel.showReviewConversation() },
      modifier = Modifier.testTag("OpenConversationInToolWindowButton"),
      enabled = viewModel.canShowReviewConversation,
    ) {
      Icon(key = AllIconsKeys.Actions.MoveToWindow, contentDescription = tooltipText)
    }
  }
}

/**
 * Opens the settings for the view model's project. With no enabled argument, the button is
 * clickable whenever it is shown.
 */
@Composable
fun ChangeReviewSettingsButton(
  viewModel: ChangeReviewViewModel,
) {
  val settingsTooltip = ChangeReviewBundle.message("change.review.open.settings.tooltip")
  Tooltip(
    tooltip = { Text(settingsTooltip) }
  ) {
    IconButton(
      onClick = { ChangeReviewConfigurable.openSettings(viewModel.project) },
      modifier = Modifier.testTag("ChangeReviewSettingsButton"),
    ) {
      Icon(key = AllIconsKeys.General.Settings, contentDescription = settingsTooltip)
    }
  }
}
