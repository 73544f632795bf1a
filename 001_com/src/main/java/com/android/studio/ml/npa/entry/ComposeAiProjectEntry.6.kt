package com.android.studio.ml.npa.entry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.edit
import androidx.compose.foundation.text.input.insert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.toBlob
import com.android.tools.idea.npw.project.CssGradientBrush
import com.google.studiobot.controller.querybox.showAttachmentTooLargeError
import com.google.studiobot.ui.querybox.attachments.isTooLargeForAttachment
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.google.studiobot.ui.querybox.attachments.InMemoryImageAttachment
import com.google.studiobot.ui.querybox.attachments.SupportedImageTypes
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.ui.ImageUtil
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

@Composable
private fun Title(modifier: Modifier = Modifier) {
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // Gradient-filled title
    TextWithGradient(
      modifier = Modifier.padding(bottom = 8.dp),
      text = StudioGeminiBundle.message("studio.gemini.npw.entry.title")
    )
    Text(
      text = StudioGeminiBundle.message("studio.gemini.npw.entry.subtitle"),
      style = JewelTheme.defaultTextStyle.merge(
        color = JewelTheme.globalColors.text.info,
        fontSize = 13.sp,
        fontWeight = FontWeight(500),
        lineHeight = 16.sp,
      )
    )
  }
}

@Composable
private fun TextWithGradient(
  modifier: Modifier = Modifier,
  text: String,
  textStyle: TextStyle = JewelTheme.defaultTextStyle,
) {
  val isDark = JewelTheme.isDark
  // Keyed on the theme so the brush is rebuilt only when dark mode toggles.
  val brush = remember(isDark) { 
    CssGradientBrush(
      angle = -16.0,
      colorStops = if (isDark) darkColors else lightColors, stops = stops, radialShape = 4.0f)
  }
  Text(
    text = text,
    modifier = modifier,
    style = textStyle.merge(
      fontSize = 24.sp,
      fontWeight = FontWeight.Medium,
      letterSpacing = (-1).sp
    ).copy(brush = brush),
  )
}

private val darkColors = listOf(
  Color(0xFF4285F4),
  Color(0xFF996BAF),
  Color(0xFFD96570)
)

private val lightColors = listOf(
  Color(0xFF4285F4),
  Color(0xFF710ECB),
  Color(0xFFD46A73)
)

/**
 * Each stop pairs with the color at the same index in darkColors or lightColors, so all three
 * lists must stay the same length.
 */
private val stops = listOf(0.0f, 0.632f, 1.0f)

/**
 * Only checks advertised flavors; handleTransferable may still add nothing.
 */
fun canDropOrPaste(transferable: Transferable): Boolean {
  return transferable.isDataFlavorSupported(DataFlavor.stringFlavor) ||
         transferable.isDataFlavorSupported(DataFlavor.imageFlavor) ||
         transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
}

/**
 * Handle files, images, or strings from a Transferable (pasted or dropped)
 */
internal fun handleTransferable(
  transferable: Transferable,
  uiModel: AiProjectEntryModel,
): Boolean {
  var handled = false

  // Handle file paths
  if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
    // Any failure reading the file list is swallowed so the later flavors still get a chance.
    try {
      @Suppress("UNCHECKED_CAST")
      val files =
        transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<File>
      val imageFiles =
        files?.filter {
          it.extension.lowercase() in SupportedImageTypes.extensions
        }
      // A file list with no supported image extensions falls through to the image and text
      // flavors, so a dropped non-image file can still paste its text form.
      if (!imageFiles.isNullOrEmpty()) {
        imageFiles.forEach { file ->
          val virtualFile =
            LocalFileSystem.getInstance().findFileByIoFile(file)
          // A file that cannot be resolved to a virtual file is attached without the size check;
          // only resolved oversized files raise the error.
          if (virtualFile != null && virtualFile.isTooLargeForAttachment()) {
            showAttachmentTooLargeError(null)
          } else {
            uiModel.imageAttachments.add(ImageFileAttachment(file, file.absolutePath))
          }
        }
        // Set even when every file was too large, so the image and text flavors are not tried
        // after an error was shown.
        handled = true
      }
    } catch (e: Exception) {}
  }

  // Handle images
  if (!handled && transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
    try {
      val image = transferable.getTransferData(DataFlavor.imageFlavor) as? Image
          val blob =
            image?.let { ImageUtil.toBufferedImage(it) }?.toBlob()
      if (blob != null) {
        uiModel.imageAttachments.add(InMemoryImageAttachment(blob.data, blob.mimeType))
        handled = true
      }
    } catch (e: Exception) {}
  }

  // Handle text
  if (!handled && transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
    try {
      val text =
        transferable.getTransferData(DataFlavor.stringFlavor) as? String
      // Blank strings are not inserted and leave the result false.
      if (!text.isNullOrBlank()) {
        // Inserts at the selection end rather than replacing the selection, so selected text is
        // kept.
        uiModel.textFieldState.edit { insert(selection.end, text) }
        handled = true
      }
    } catch (e: Exception) {}
  }

  // False means nothing was added, so the caller can treat the drop or paste as unhandled.
  return handled
}
