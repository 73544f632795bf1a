/*
 * Renders a side panel with a row of file tabs above an embedded editor area, and turns clicks
 * into TrajectoryEvent.NestedEditor events passed to the caller's onEvent callback.
 * NestedEditorPanel reads the tab list and the current tab from NestedEditorUiState.Open and draws
 * each tab with NestedEditorTabItem, which keeps only its own hover state. The panel keeps no tab
 * state of its own. Selecting a tab, opening the current file in an IDE tab and closing the panel
 * are all reported upward as SelectTab, OpenInIdeTab and Close events, and the result comes back
 * through the next uiState. The caller supplies the editor body as a composable slot.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.google.studiobot.ui.NestedEditorEvent
import com.google.studiobot.ui.NestedEditorTabUiState
import com.google.studiobot.ui.NestedEditorUiState
import com.google.studiobot.ui.TrajectoryEvent
import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.simpleListItemStyle

/**
 * A panel for displaying opened files and representing "tabs" for them.
 * 
 * The panel layout consists of:
 * - A horizontally scrollable row for recent file tabs
 * - A fixed "Open in editor tab" button on the right side
 * - Embedded editor content area
 */
@Composable
fun NestedEditorPanel(
    uiState: NestedEditorUiState.Open,
    onEvent: (TrajectoryEvent) -> Unit,
    modifier: Modifier = Modifier,
    editorContent: @Composable () -> Unit = {
        Text("TestConversationScreen implementation in nested version")
    }
) {
    // This color is read once per composition and shared by the vertical divider in the header and
    // the horizontal divider below it, so both borders always match.
    val borderColor = JewelTheme.globalColors.borders.normal

    // The children stack in a fixed order: header row, divider, then the content box. Because the
    // content box is weighted, it takes whatever height the first two leave.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .background(JewelTheme.globalColors.panelBackground)
            .testTag("nestedEditorPanel"),
    ) {
        // 1. Top header row: Tabs row on the left + "Open in editor tab" button on the right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = HeaderRowVerticalPadding)
                .defaultMinSize(minHeight = rememberHeaderRowMinHeight()),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Left half: Horizontally scrollable tabs row
            Row(
                modifier = Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()) // Enable horizontal scroll
                    .padding(end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Tabs are drawn in list order. Keying by filePath keeps each tab item's
                // remembered hover state with its file when the list is reordered or an entry is
                // removed, instead of leaving it at the same slot position.
                uiState.tabs.forEach { tab ->
                    key(tab.filePath) {
                        // A tab is highlighted if its own flag is set or its path matches
                        // currentTab. For example, if currentTab is a.kt and the tab for b.kt
                        // still has isSelected set, both tabs are highlighted and neither can be
                        // clicked.
                        NestedEditorTabItem(
                            tab = tab,
                            isSelected = tab.isSelected || tab.filePath == uiState.currentTab.filePath,
                            onEvent = onEvent
                        )
                    }
                }
            }

            // Vertical subtle separator divider
            Divider(
                orientation = Orientation.Vertical,
                modifier = Modifier
                    .height(16.dp) // Subtle vertical height
                    .padding(horizontal = 4.dp),
                color = borderColor
            )

            // Right half: Items aligned to the right (open button + close button)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End
            ) {
                // Open in editor tab button
                Tooltip(
                    tooltip = { Text("Open in editor tab") }
                ) {
                    // The button always sends currentTab's path, whichever tab is hovered. The
                    // lambda sees the uiState of the latest composition.
                    IconButton(
                        onClick = {
                            onEvent(TrajectoryEvent.NestedEditor(
                                NestedEditorEvent.OpenInIdeTab(uiState.currentTab.filePath)
                            ))
                        },
                        modifier = Modifier
                            .padding(end = 2.dp)
                            .testTag("openInEditorTabButton")
                    ) {
                        Icon(
                            key = AllIconsKeys.Actions.OpenNewTab,
                            contentDescription = "Open in editor tab",
                            modifier = Modifier.size(16.dp)
                        )
                    }
                }

                // X close button
                Tooltip(
                    tooltip = { Text("Close embedded editor") }
                ) {
                    // The Close event carries no file path, unlike SelectTab and OpenInIdeTab.
                    IconButton(
                        onClick = { onEvent(TrajectoryEvent.NestedEditor(NestedEditorEvent.Close)) },
                        modifier = Modifier
                            .testTag("closeNestedEditorButton")
                    ) {
                        // The content description repeats the tooltip text, so screen readers
                        // announce the same label that hovering shows.
                        Icon(
                            key = AllIconsKeys.Actions.Close,
                            contentDescription = "Close embedded editor",
                            modifier = Modifier.size(16.dp)
                        )
                    }
                }
            }
        }

        // 2. Standard IDE-style Horizontal Divider under toolbar
        Divider(
            orientation = Orientation.Horizontal,
            color = borderColor
        )

        // 3. Embedded Editor content area in flex-1 container (fill remaining vertical space)
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .layout { measurable, constraints ->
                    // Drops the minimum width so the content is measured and sized at its own width.
                    val placeable = measurable.measure(constraints.copy(minWidth = 0))
                    // The box reports the content's own measured size rather than the full
                    // available width. Placing at (0, 0) pins the content to the top-left corner.
                    layout(placeable.width, placeable.height) {
                        placeable.place(0, 0)
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            // The slot is invoked inside the weighted box, so it gets the vertical space left
            // below the header and divider.
            editorContent()
        }
    }
}

/**
 * Draws one tab as a rounded row with an icon and a one-line title. Its background follows the
 * precedence selected, then hovered, then transparent. Only an unselected tab reacts to clicks,
 * and a click sends SelectTab with the tab's path.
 */
@Composable
private fun NestedEditorTabItem(
    tab: NestedEditorTabUiState,
    isSelected: Boolean,
    onEvent: (TrajectoryEvent) -> Unit,
) {
    // This is per-item hover state. The key(filePath) in the caller ties it to one file across
    // recompositions.
    var isHovered by remember { mutableStateOf(false) }
    // The derivedStateOf below is created once by an unkeyed remember. Wrapping these inputs in
    // rememberUpdatedState lets it read the latest selection and theme colors instead of the
    // values captured in the first composition.
    val currentIsSelected by rememberUpdatedState(isSelected)
    val selectedColor by rememberUpdatedState(JewelTheme.simpleListItemStyle.colors.backgroundSelected)
    val hoveredColor by rememberUpdatedState(JewelTheme.simpleListItemStyle.colors.backgroundSelectedActive)
    // The value is recomputed only when currentIsSelected, isHovered or one of the colors changes.
    // For example, a tab that is both selected and hovered gets selectedColor, because the
    // selected case is checked first.
    val backgroundColor by remember {
        derivedStateOf {
            when {
                currentIsSelected -> selectedColor
                isHovered -> hoveredColor
                else -> Color.Transparent
            }
        }
    }

    // The background is drawn before the padding, so the highlight covers the full padded area. A
    // selected tab gets 12.dp of horizontal padding instead of 8.dp, and the test tag
    // currentFileTab instead of a title-based tag.
    Row(
        modifier = Modifier
            .background(backgroundColor, RoundedCornerShape(4.dp))
            .onHover { isHovered = it }
            .then(
                if (!isSelected) {
                    // Only unselected tabs get this click handler, so clicking the
                    // already-selected tab sends no event at all.
                    Modifier.clickable {
                        // Use typed event for tab selection
                        onEvent(TrajectoryEvent.NestedEditor(NestedEditorEvent.SelectTab(tab.filePath)))
                    }
                } else {
                    // An empty Modifier leaves the chain unchanged, so selected tabs have no click
                    // ripple or click semantics.
                    Modifier
                }
            )
            .padding(
                horizontal = if (isSelected) 12.dp else 8.dp,
                vertical = 6.dp
            )
            .testTag(if (isSelected) "currentFileTab" else "recentFileTab_${tab.title}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // File Icon using KnownIcon
        KnownIcon(
            tab.icon,
            Modifier.size(16.dp)
        )

        // File Title
        Text(
            text = tab.title,
            modifier = Modifier.widthIn(max = MAX_TAB_TITLE_WIDTH),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = JewelTheme.defaultTextStyle
        )
    }
}

/**
 * Caps the title width so that one long file name cannot take over the scrolling row. Longer
 * titles are cut with an ellipsis on a single line.
 */
private val MAX_TAB_TITLE_WIDTH = 160.dp
