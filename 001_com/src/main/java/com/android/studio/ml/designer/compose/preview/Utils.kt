/*
 * Helpers that decide whether an action event was raised outside editors, toolbars and design
 * surfaces, and that turn images or files into Blobs tagged with a MIME type.
 */
package com.android.studio.ml.designer.compose.preview

import com.android.tools.idea.actions.DesignerDataKeys
import com.android.tools.idea.studiobot.Blob
import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.data.forVirtualFile
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * Returns true only when no exclusion matches. For example, place "MainToolbar" gives false
 * through the case-insensitive "Toolbar" check.
 */
internal fun AnActionEvent.isGeneratePopupActionEvent(): Boolean {
  if (place == "EditorPopup" || place == "EditorFloatingToolbar") {
    // In the text editor
    return false
  }
  if (place.contains("Toolbar", ignoreCase = true)) {
    // In a toolbar
    return false
  }
  when (place) {
    "Preview",
    "LayoutEditor",
    "NavEditor" -> return false
  }
  if (place.contains("empty panel", ignoreCase = true)) {
    // Context menu action in an empty panel
    return false
  }

  // Invoked from a design surface
  if (getData(DesignerDataKeys.DESIGN_SURFACE) != null) return false

  return true
}

internal fun BufferedImage.toBlob(): Blob = Blob(bytes = getImageBytes(), mimeType = MimeType.PNG)

internal fun BufferedImage.getImageBytes(): ByteArray {
  // 8192 is only the initial capacity; the buffer grows to fit the encoded PNG.
  val byteArrayOutputStream = ByteArrayOutputStream(8192)
  ImageIO.write(this, "png", byteArrayOutputStream)
  return byteArrayOutputStream.toByteArray()
}

internal fun VirtualFile.toBlob(project: Project): Blob? {
  // Files with no resolvable MIME type give null before any bytes are read.
  val mimeType = MimeType.forVirtualFile(project, this) ?: return null
  // use closes the stream even if reading throws.
  return inputStream.use {
    Blob(
      bytes = it.readBytes(),
      mimeType = mimeType,
    )
  }
}
