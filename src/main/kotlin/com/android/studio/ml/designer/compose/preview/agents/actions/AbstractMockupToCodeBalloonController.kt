/*
 * Keeps the balloon's image state as Compose state, so the balloon redraws on every change.
 * Chooser, file, drop and paste input all funnel into loadReferenceImage(Blob), the only writer of
 * the image fields. onSubmit then hands the stored blob to the subclass.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.android.studio.ml.designer.compose.preview.ImageLoader
import com.android.tools.idea.studiobot.Blob
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.datatransfer.Transferable
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The mock-up balloon's state: one reference image, chosen, dropped or pasted, which Submit hands to [onBlobSubmit].
 * Files are read in [scope], off the UI thread.
 */
abstract class AbstractMockupToCodeBalloonController(
  override val project: Project,
  private val scope: CoroutineScope,
  private val imageLoader: ImageLoader,
) : MockupToCodeBalloonController {
  final override var imageBlobFile by mutableStateOf<Blob?>(null)
    private set

  final override var imageBitmap by mutableStateOf<ImageBitmap?>(null)
    private set

  final override var isDragging by mutableStateOf(false)
    private set

  /** Starts the controller's agent on the submitted image. */
  protected abstract fun onBlobSubmit(imageBlob: Blob)

  override fun onDraggingStateChanged(isDragging: Boolean) {
    this.isDragging = isDragging
  }

  override fun chooseImage() {
    imageLoader.chooseImageFile()?.let(::loadReferenceImage)
  }

  override fun loadReferenceImage(file: VirtualFile) {
    // Decoding runs on Dispatchers.IO in scope; an unreadable file leaves the current image in
    // place.
    scope.launch(Dispatchers.IO) { imageLoader.loadImage(file)?.let { loadReferenceImage(it) } }
  }

  override fun loadReferenceImage(imageBlob: Blob?) {
    // The bitmap is only for display. If it cannot be decoded, imageBitmap is null while
    // imageBlobFile still holds the blob, so Submit stays enabled.
    imageBitmap = imageBlob?.let { runCatching { ImageIO.read(ByteArrayInputStream(it.data))?.toComposeImageBitmap() }.getOrNull() }
    imageBlobFile = imageBlob
  }

  /**
   * The cast picks the Blob overload, since a bare null would match the VirtualFile one too.
   */
  override fun deleteReferenceImage() = loadReferenceImage(null as Blob?)

  override fun handlePaste(copyPasteContents: Transferable?, systemClipboardContents: Transferable?) {
    // The IDE's copy-paste contents are tried before the system clipboard. This runs on the
    // caller's thread, and finding no image keeps the current one.
    listOfNotNull(copyPasteContents, systemClipboardContents).firstNotNullOfOrNull { imageLoader.loadImage(it) }?.let { loadReferenceImage(it) }
  }

  override fun onSubmit() {
    imageBlobFile?.let(::onBlobSubmit)
  }

  override fun isSubmitButtonEnabled(): Boolean = imageBlobFile != null
}
