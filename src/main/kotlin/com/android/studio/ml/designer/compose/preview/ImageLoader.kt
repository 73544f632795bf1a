/*
 * Turns user-supplied reference images into PNG blobs, whatever their source format. File choosing
 * and file decoding share loadImage(VirtualFile), which the Transferable overload also reuses for
 * dropped or pasted file lists. Every path ends in toPngBlob.
 */
package com.android.studio.ml.designer.compose.preview

import com.android.studio.ml.StudioGeminiBundle.Companion.message
import com.android.tools.idea.studiobot.Blob
import com.google.studiobot.datamodel.data.MimeType
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** Loads a reference image as a PNG blob: from a file the user picks, or from pasted or dropped contents. */
interface ImageLoader {
  /** Asks the user for an image file; null when cancelled. */
  fun chooseImageFile(): VirtualFile?

  /** The image of [file]; null when it is no readable image. */
  fun loadImage(file: VirtualFile): Blob?

  /** The image in [contents], itself or its first image file; null when it holds none. */
  fun loadImage(contents: Transferable): Blob?
}

class ImageLoaderImp(private val project: Project) : ImageLoader {
  override fun chooseImageFile(): VirtualFile? {
    // The descriptor allows one file at a time, with no folders or archives, listed through the
    // IMAGE_EXTENSIONS filter.
    val descriptor =
      FileChooserDescriptor(true, false, false, false, false, false)
        .withTitle(message("image.to.code.balloon.choose.title"))
        .withExtensionFilter(message("image.to.code.balloon.choose.title"), *IMAGE_EXTENSIONS)
    return FileChooser.chooseFile(descriptor, project, null)
  }

  /**
   * The whole file is read into memory. An unsupported format makes ImageIO.read return null, and
   * a read error is caught; both give null.
   */
  override fun loadImage(file: VirtualFile): Blob? =
    runCatching { ImageIO.read(ByteArrayInputStream(file.contentsToByteArray())) }.getOrNull()?.let(::toPngBlob)

  override fun loadImage(contents: Transferable): Blob? =
    when {
      // A direct image flavor wins over a file list.
      contents.isDataFlavorSupported(DataFlavor.imageFlavor) -> (contents.getTransferData(DataFlavor.imageFlavor) as? Image)?.let(::toPngBlob)
      // Files are tried in order, and the first one that is found and decodes is used.
      // refreshAndFindFileByIoFile also picks up files the virtual file system has not yet seen.
      contents.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ->
        (contents.getTransferData(DataFlavor.javaFileListFlavor) as List<*>).filterIsInstance<File>().firstNotNullOfOrNull { file ->
          LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file)?.let { loadImage(it) }
        }
      else -> null
    }

  private fun toPngBlob(image: Image): Blob {
    // ImageIO.write takes a RenderedImage, so any other Image, such as one from the clipboard, is
    // first drawn onto an ARGB buffer of the same size. A 100x50 JPEG thus leaves as a 100x50 PNG.
    val buffered =
      image as? BufferedImage
        ?: BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB).apply {
          createGraphics().apply { drawImage(image, 0, 0, null); dispose() }
        }
    return Blob(ByteArrayOutputStream().also { ImageIO.write(buffered, "png", it) }.toByteArray(), MimeType.PNG)
  }

  private companion object {
    /**
     * These extensions feed only the chooser filter. Dropped or pasted files are never matched
     * against them; decoding alone decides.
     */
    val IMAGE_EXTENSIONS = arrayOf("png", "jpg", "jpeg", "gif", "bmp")
  }
}
