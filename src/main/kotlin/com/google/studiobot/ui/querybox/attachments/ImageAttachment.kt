package com.google.studiobot.ui.querybox.attachments

import com.google.studiobot.datamodel.data.MimeType
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.UUID

/** An image attached to a prompt; [id] tells attachments apart for removal. */
sealed interface ImageAttachment {
  val id: String

  /** The image's bytes. */
  fun readBytes(): ByteArray
}

/** An image file on disk. */
data class ImageFileAttachment(val file: File, override val id: String) : ImageAttachment {
  override fun readBytes(): ByteArray = file.readBytes()
}

/** A pasted or dropped image held in memory. */
class InMemoryImageAttachment(val data: ByteArray, val mimeType: MimeType, override val id: String = UUID.randomUUID().toString()) : ImageAttachment {
  override fun readBytes(): ByteArray = data
}

/** The image types a prompt takes. */
object SupportedImageTypes {
  val extensions: List<String> = listOf("png", "jpg", "jpeg", "webp", "gif")
}

/** Attachments are limited to 25 MiB. */
fun VirtualFile.isTooLargeForAttachment(): Boolean = length > 26_214_400L
