/*
 * Declares what the mockup balloon UI needs from its owner: the project, the current reference
 * image as a Blob and as a bitmap, drag state, and the operations that load, replace or delete the
 * image.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import androidx.compose.ui.graphics.ImageBitmap
import com.android.tools.idea.studiobot.Blob
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.datatransfer.Transferable

interface MockupToCodeBalloonController {
  val project: Project
  val imageBlobFile: Blob?
  val imageBitmap: ImageBitmap?
  val isDragging: Boolean

  fun onDraggingStateChanged(isDragging: Boolean)
  fun chooseImage()
  fun loadReferenceImage(file: VirtualFile)
  fun loadReferenceImage(imageBlob: Blob?)
  fun deleteReferenceImage()
  /**
   * Receives both the pasted contents and the system clipboard contents, and either may be null.
   */
  fun handlePaste(copyPasteContents: Transferable?, systemClipboardContents: Transferable?)
  fun onSubmit()
  /**
   * Lets the UI enable or disable submission before it calls onSubmit.
   */
  fun isSubmitButtonEnabled(): Boolean

  val title: String
  val description: String
}
