package com.google.studiobot.datamodel.data

/** Makes blobs of bytes a tool or a model produced. */
object BlobFactory {
  fun createBlob(bytes: ByteArray, mimeType: String): Result<Blob> = runCatching { Blob(bytes, MimeType.parse(mimeType)) }
}
