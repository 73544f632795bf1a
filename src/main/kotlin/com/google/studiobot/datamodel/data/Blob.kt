/*
 * Keeps binary content in temporary files and refers to it by path. The byte constructors write a
 * file, data reads it back, BlobFactory wraps creation in a Result, and BlobSerializer stores only
 * the type and the path.
 */
package com.google.studiobot.datamodel.data

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Binary content, such as an image, kept in a file so that conversations can refer to it by path. */
class Blob(val path: Path, val mimeType: MimeType) {
  constructor(bytes: ByteArray, mimeType: MimeType) : this(store(bytes), mimeType)

  constructor(bytes: ByteArray, mimeType: String) : this(bytes, MimeType.parse(mimeType))

  /**
   * Reads the file again on every access, so it throws once the file is gone.
   */
  val data: ByteArray get() = Files.readAllBytes(path)

  companion object {
    private fun store(bytes: ByteArray): Path =
      Files.createTempFile("blob", ".bin").also {
        Files.write(it, bytes)
        // The file is deleted when the JVM exits normally, so blob files do not outlast a normal
        // exit.
        it.toFile().deleteOnExit()
      }
  }
}

/** Makes blobs from received bytes; a bad MIME type or a failed write is the result's failure. */
interface BlobFactory {
  fun createBlob(data: ByteArray, mimeType: String): Result<Blob> = runCatching { Blob(data, MimeType.parse(mimeType)) }

  /** Keeps each blob in a file of its own. */
  companion object Default : BlobFactory
}

/** Writes a blob as "mime type;path", the file staying where it is. */
object BlobSerializer : KSerializer<Blob> {
  override val descriptor = PrimitiveSerialDescriptor("Blob", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: Blob) = encoder.encodeString("${value.mimeType};${value.path}")

  override fun deserialize(decoder: Decoder): Blob {
    val text = decoder.decodeString()
    // Splits at the first ';': "image/png;/tmp/x.bin" gives the type image/png and the path
    // /tmp/x.bin.
    return Blob(Paths.get(text.substringAfter(';')), MimeType.parse(text.substringBefore(';')))
  }
}
