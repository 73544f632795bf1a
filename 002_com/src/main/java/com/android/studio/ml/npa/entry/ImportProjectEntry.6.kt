/*
 * Shows a list of user skill attachments as chips that wrap across rows, inside a rounded panel
 * with the pane background color. The outer composable draws nothing when the list is empty.
 * Otherwise it gives each attachment, together with a removal lambda bound to its index, to the
 * chip composable. Each chip shows the directory name and its skill count, a tooltip with the full
 * path, and a close button that reports the attachment's list position to the caller.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.dp
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import icons.StudioIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Chip
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

class ImportProjectEntry() : ChooseAndroidProjectEntry {

    @Composable
    private fun TextAreaSkillAttachments(
        skills: List<UserSkillAttachment>,
        onRemoveSkill: (Int) -> Unit,
        modifier: Modifier = Modifier,
    ) {
        // With no attachments the panel is not drawn at all, including its background and padding,
        // so it takes up no space.
        if (skills.isEmpty()) {
            return
        }

        Column(
            modifier =
                modifier
                    .background(JewelTheme.globalColors.paneBackground, RoundedCornerShape(4.dp))
                    .fillMaxWidth()
                    .focusProperties {
                        // The container itself cannot take focus, so focus traversal does not stop
                        // on the panel.
                        canFocus = false
                    },
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FlowRow(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The callback receives a position in this list, not an identity, so the caller
                // must apply the index to the same list it passed in.
                skills.forEachIndexed { index, skill ->
                    // Keep one removal callback per position across recompositions.
                    val onRemove = remember(onRemoveSkill, index) { { onRemoveSkill(index) } }
                    SkillAttachment(skill, onRemove)
                }
            }
        }
    }

    @Composable
    private fun SkillAttachment(
        attachment: UserSkillAttachment,
        onRemove: () -> Unit,
        modifier: Modifier = Modifier,
    ) {
        // Hovering the chip shows the directory's absolute path, which the label leaves out.
        Tooltip(
            tooltip = { Text(attachment.directory.absolutePath) },
            content = {
                Chip(
                    modifier,
                    onClick = {},
                    content = {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(StudioIconsCompose.StudioBot.GenericAiAction, contentDescription = null, Modifier.size(16.dp))
                            // For a directory named tools that holds 3 skills, the label reads
                            // "tools (3 skills)".
                            Text(
                                text = "${attachment.directory.name} (${attachment.skills.size} skills)",
                                style = JewelTheme.typography.medium,
                            )
                            // Clicking the close icon calls onRemove, which the caller's remember
                            // binds to this chip's index; the chip's own onClick does nothing.
                            IconButton(onRemove, Modifier.size(16.dp)) { Icon(AllIconsKeys.Actions.Close, contentDescription = null) }
                        }
                    },
                )
            },
        )
    }

}
