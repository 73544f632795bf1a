/*
 * Renders the trajectory tool window's header as a column holding one row of controls and a
 * horizontal divider beneath it. The row shows the conversation title or a flexible spacer, then a
 * new-conversation button, an optional agent selector, the recent-conversations menu and an
 * optional open-in-new-tab button. Everything shown is read from TopBarUiState, and the click
 * handlers built here turn clicks into TrajectoryEvent values passed to onEvent rather than acting
 * directly. The row's minimum height comes from rememberHeaderRowMinHeight, so it lines up with an
 * icon button's full height.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.OpenInNewTabButtonState
import com.google.studiobot.ui.TopBarUiState
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.V2Bundle
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.theme.iconButtonStyle

/**
 * TopBar applies this above and below the header row before its minimum height, so the padding
 * sits outside that minimum and the row takes at least rowHeight plus 8dp.
 */
internal val HeaderRowVerticalPadding: Dp = 4.dp

/**
 * Returns the standard minimum height for the trajectory top-bar header
 * row: the icon button's minimum height plus its vertical padding,
 * remembered per icon button style.
 */
@Composable
internal fun rememberHeaderRowMinHeight(): Dp {
    // Keyed on the style, so the sum is recomputed only when the theme's icon button style
    // changes.
    return JewelTheme.iconButtonStyle.let { style ->
        remember(style) {
            val metrics = style.metrics
            // For example, a 24dp minimum height with 4dp top and bottom padding gives 24 + 8 =
            // 32dp.
            val verticalPadding =
                metrics.padding.calculateTopPadding() + metrics.padding.calculateBottomPadding()
            metrics.minSize.height + verticalPadding
        }
    }
}

/**
 * Top bar for the trajectory view containing per-conversation actions.
 */
@Composable
fun TopBar(
    state: TopBarUiState,
    onEvent: (TrajectoryEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    val rowHeight = rememberHeaderRowMinHeight()
    Column(
        modifier = modifier.fillMaxWidth().background(JewelTheme.globalColors.toolwindowBackground),
    ) {
        // `defaultMinSize` only applies the minimum height when the parent
        // doesn't impose a minimum of its own.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = HeaderRowVerticalPadding)
                .defaultMinSize(minHeight = rowHeight)
                .testTag("trajectory.topBar.root"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A local copy lets the null check smart-cast the title to a non-null String.
            val title = state.title
            if (title != null) {
                // The weight lets the title take all leftover width and push the buttons to the
                // end. A long title is cut to one line with an ellipsis, and the tooltip shows it
                // in full.
                Tooltip(
                    tooltip = { Text(title) },
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = title,
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .testTag("trajectory.topBar.title"),
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            } else {
                // Fills the same width when there is no title, so the buttons stay right-aligned.
                Spacer(Modifier.weight(1f))
            }

            val enabled = state.isNewConversationActionEnabled
            // Remembered per state and onEvent, so the lambda is rebuilt whenever the state
            // changes and always sees the current tab setting.
            val onClick = remember(state, onEvent) {
                {
                    if (state.openConversationsInNewTab)
                        onEvent(TrajectoryEvent.CreateNewConversationInNewTab)
                    else
                        onEvent(TrajectoryEvent.CreateNewConversation)
                }
            }
            NewConversationButton(
                enabled = enabled,
                onClick = onClick,
                shortcut = state.newConversationActionShortcutText,
                openConversationsInNewTab = state.openConversationsInNewTab,
                modifier = Modifier.testTag("trajectory.topBar.newConversationButton"),
            )

            // The selector is drawn only when the state includes one and marks it visible.
            state.agentSelector?.let { agentSelectorState ->
                if (agentSelectorState.isVisible) {
                    AgentSelectorDropdown(
                        state = agentSelectorState,
                        onEvent = onEvent,
                    )
                }
            }

            RecentConversationsMenu(
                state = state,
                onEvent = onEvent,
                modifier = Modifier.testTag("trajectory.topBar.recentConversationsButton"),
            )
            // HIDDEN removes the button entirely. Any other value shows it, but it is enabled only
            // when the value is ENABLED and a conversation is selected.
            if (state.openInNewTabButtonState != OpenInNewTabButtonState.HIDDEN) {
                // find returns the first selected conversation, or null when none is selected.
                val conversationId = state.conversations.find { it.isSelected }?.id
                val enabled = state.openInNewTabButtonState == OpenInNewTabButtonState.ENABLED && conversationId != null
                val onClick = remember(conversationId, onEvent) {
                    {
                        // The lambda captures a nullable id, so a click with no selected
                        // conversation sends no event.
                        if (conversationId != null) {
                            onEvent(TrajectoryEvent.OpenInNewTabFromToolWindow(conversationId))
                        }
                    }
                }
                OpenInNewTabButton(
                    enabled = enabled,
                    onClick = onClick,
                    modifier = Modifier.testTag("trajectory.topBar.openInNewTabButton"),
                )
            }
        }

        // Separates the header from the content below it.
        Divider(
            orientation = Orientation.Horizontal,
            modifier = Modifier.fillMaxWidth(),
            color = JewelTheme.globalColors.borders.normal,
        )
    }
}

@Composable
private fun NewConversationButton(
    enabled: Boolean,
    onClick: () -> Unit,
    shortcut: String?,
    openConversationsInNewTab: Boolean,
    modifier: Modifier = Modifier,
) {
    // One key is chosen here, and the resulting label serves as both the tooltip text and the
    // button content.
    val labelKey = if (openConversationsInNewTab) {
        "sml.studiobot.v2.trajectory.topBar.newConversationTab"
    } else {
        "sml.studiobot.v2.trajectory.topBar.newConversation"
    }
    val label = V2Bundle.message(labelKey)
    // The shortcut is appended only when present. For example, label L with shortcut S gives "L
    // (S)".
    val tooltip = if (shortcut != null) "$label ($shortcut)" else label

    Tooltip(
        tooltip = { Text(tooltip) },
    ) {
        IconButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
        ) { NewConversationButtonContent(label) }
    }
}

@Composable
private fun OpenInNewTabButton(
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same localized label is used for the tooltip and the button content.
    val label = V2Bundle.message("sml.studiobot.v2.trajectory.topBar.openInTab")

    Tooltip(
        tooltip = { Text(label) },
    ) {
        IconButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
        ) { OpenInNewTabButtonContent(label) }
    }
}
