package com.google.studiobot.datamodel.data

/** A content type, as sent to models with attachments and used to name code languages. */
class MimeType private constructor(private val value: String) {
  override fun toString(): String = value

  override fun equals(other: Any?): Boolean = other is MimeType && other.value == value

  override fun hashCode(): Int = value.hashCode()

  companion object {
    @JvmField val PNG = MimeType("image/png")
    @JvmField val JPEG = MimeType("image/jpeg")

    /** The type for a MIME type string, such as "image/png". */
    fun parse(value: String): MimeType = MimeType(value.trim().lowercase())
  }
}
