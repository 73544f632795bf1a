package com.google.studiobot.datamodel.data

/** A content type, as sent to models with attachments and used to name code languages. */
class MimeType private constructor(private val value: String) {
  override fun toString(): String = value

  override fun equals(other: Any?): Boolean = other is MimeType && other.value == value

  override fun hashCode(): Int = value.hashCode()

  companion object {
    @JvmField val PNG = MimeType("image/png")
    @JvmField val JPEG = MimeType("image/jpeg")
    @JvmField val TEXT = MimeType("text/plain")
    @JvmField val WEBP = MimeType("image/webp")
    @JvmField val HEIF = MimeType("image/heif")
    @JvmField val HEIC = MimeType("image/heic")
    @JvmField val MP4 = MimeType("video/mp4")

    /** The type for a MIME type string, such as "image/png". */
    fun parse(value: String): MimeType = MimeType(value.trim().lowercase())
  }
}

/** The source languages by file extension, with the name a markdown code fence gives each. */
private val languages =
  mapOf(
    "kt" to "kotlin", "kts" to "kotlin", "java" to "java", "xml" to "xml", "gradle" to "groovy", "groovy" to "groovy", "json" to "json",
    "swift" to "swift", "py" to "python", "js" to "javascript", "ts" to "typescript", "c" to "c", "cpp" to "cpp", "h" to "c",
    "md" to "markdown", "html" to "html", "css" to "css", "sh" to "shell", "yaml" to "yaml", "yml" to "yaml", "toml" to "toml",
    "properties" to "properties", "sql" to "sql",
  )

/** The type of a source file with [extension] ("text/x-kotlin" for "kt"); null for an unknown one. */
fun MimeType.Companion.fromExtension(extension: String): MimeType? = languages[extension.lowercase()]?.let { parse("text/x-$it") }

/** The language name that a markdown code fence gives this type ("kotlin" for "text/x-kotlin"); null for a type of no language. */
fun MimeType.markdownLanguageName(): String? = toString().removePrefix("text/x-").takeIf { it in languages.values }
