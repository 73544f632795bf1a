package com.android.studio.ml.npa.entry

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.PopupMenu
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

class ImportProjectEntry : ChooseAndroidProjectEntry {

    private data class AttachMenuItem(
        val label: String,
        val tooltip: String,
        val iconKey: IconKey,
        val onClick: () -> Unit,
    )

    /**
     * A chip representing an attached skill in the text area.
     */
    @Composable
    private fun SkillAttachment(
        attachment: UserSkillAttachment,
        onRemove: () -> Unit,
        modifier: Modifier = Modifier,
    ) {
        /**
         * Clicking anywhere on the chip removes the attachment, while hovering shows the full
         * skill content. The width is capped at 120dp, so long names stay compact.
         */
        IconActionButton(
            key = AllIconsKeys.FileTypes.Text,
            contentDescription = "Skill file: ${attachment.name}",
            tooltip = { Text(attachment.content) },
            onClick = onRemove,
            iconButtonStyle = IconButtonStyle.GHOST,
            modifier = modifier
                .background(
                    JewelTheme.globalColors.toolwindowBackground,
                    RoundedCornerShape(8.dp)
                )
                .border(
                    width = 1.dp,
                    color = JewelTheme.globalColors.borders.normal,
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(start = 8.dp, top = 4.dp, bottom = 4.dp, end = 4.dp)
                .widthIn(max = 120.dp),
            size = 12.dp,
            buttonSize = 18.dp,
            iconOnHoverKey = null,
            drawTrackOnHover = false,
            indication = null,
        )
    }

    /**
     * Popup menu listing the attach actions, each shown with its icon and label
     * and explained by its tooltip. Choosing an item closes the menu first.
     */
    @Composable
    private fun AttachMenu(items: List<AttachMenuItem>) {
        // Starts closed, and the state is kept across recompositions of this menu.
        var isExpanded by remember { mutableStateOf(false) }

        Box {
            // Toggles, so a second click on the button closes an open menu.
            IconButton(onClick = { isExpanded = !isExpanded }) {
                Icon(AllIconsKeys.General.Add, contentDescription = "Attach")
            }
            if (isExpanded) {
                // Returns true to report the dismissal as handled, after closing the menu.
                PopupMenu(
                    onDismissRequest = {
                        isExpanded = false
                        true
                    },
                    horizontalAlignment = Alignment.Start,
                ) {
                    items.forEach { item ->
                        selectableItem(
                            selected = false,
                            onClick = {
                                isExpanded = false
                                item.onClick()
                            },
                        ) {
                            // The tooltip wraps the whole row, so hovering the icon or the label
                            // both show it.
                            Tooltip(tooltip = { Text(item.tooltip) }) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // No content description, since the label beside the icon
                                    // already names the item.
                                    Icon(item.iconKey, null, Modifier.size(16.dp))
                                    Text(item.label, style = JewelTheme.typography.medium)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Container for skill attachments in the text area.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    private fun TextAreaSkillAttachments(
        skills: List<UserSkillAttachment>,
        onRemoveSkill: (Int) -> Unit,
        modifier: Modifier = Modifier,
    ) {
        // Chips wrap onto further lines when they don't fit the available width.
        FlowRow(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The index passed back is the chip's position in `skills` at this composition, so the
            // caller must remove by position in that same list; after removal the chips recompose
            // with fresh indices.
            skills.forEachIndexed { index, skill ->
                SkillAttachment(
                    attachment = skill,
                    onRemove = { onRemoveSkill(index) }
                )
            }
        }
    }
}
