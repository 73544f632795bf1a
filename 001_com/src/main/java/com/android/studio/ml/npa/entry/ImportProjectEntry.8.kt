/*
 * Defines a ChooseAndroidProjectEntry implementation that holds UI helpers for a user skill
 * attachment. One composable draws the attachment as a chip with an icon, its label and a remove
 * button, and the other prints its directory path.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import icons.StudioIconsCompose
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Chip
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

class ImportProjectEntry : ChooseAndroidProjectEntry {

  /**
   * Groups a label, tooltip, icon key and click callback for a menu item, with no behaviour of its
   * own.
   */
  private class AttachMenuItem(
    val label: String,
    val tooltip: String,
    val iconKey: IconKey,
    val onClick: () -> Unit,
  )

  // Chip showing the attachment's label with a button that removes it.
  @Composable
  private fun SkillAttachmentChip(
    modifier: Modifier,
    attachment: UserSkillAttachment,
    onRemove: () -> Unit,
  ) {
    /**
     * The chip's own onClick is empty, so clicking its body does nothing and removal happens only
     * through the inner close button.
     */
    Chip(
      modifier = modifier,
      onClick = {},
      content = {
        Row(
          horizontalArrangement = Arrangement.spacedBy(4.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The icon and close button are both 16dp, and spacedBy puts 4dp between each of the
          // three row items.
          Icon(StudioIconsCompose.StudioBot.GenericAiAction, null, modifier = Modifier.size(16.dp))
          Text(attachment.label, style = JewelTheme.typography.medium)
          IconButton(onClick = onRemove, modifier = Modifier.size(16.dp)) {
            Icon(AllIconsKeys.Actions.Close, contentDescription = null)
          }
        }
      },
    )
  }

  @Composable
  private fun SkillAttachmentPath(attachment: UserSkillAttachment) {
    // Prints the directory's absolute path with default text styling.
    Text(text = attachment.directory.absolutePath)
  }
}
