package com.google.studiobot.ui.querybox

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.querybox.attachments.ImageAttachment
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** The images attached to a text area, each a thumbnail with a button that removes it (by its id). */
@Composable
fun TextAreaImageAttachments(attachments: List<ImageAttachment>, onAttachmentDismissed: (String) -> Unit, modifier: Modifier = Modifier) {
  if (attachments.isEmpty()) return
  FlowRow(modifier.padding(4.dp).testTag("TextAreaImageAttachments"), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
    attachments.forEach { attachment ->
      val bitmap = remember(attachment) { runCatching { ImageIO.read(ByteArrayInputStream(attachment.readBytes()))?.toComposeImageBitmap() }.getOrNull() }
      Row(verticalAlignment = Alignment.Top) {
        if (bitmap != null) Image(bitmap, null, Modifier.size(48.dp))
        IconActionButton(AllIconsKeys.Actions.Close, "Remove image", { onAttachmentDismissed(attachment.id) })
      }
    }
  }
}
