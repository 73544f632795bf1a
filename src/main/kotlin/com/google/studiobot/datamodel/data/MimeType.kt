/*
 * Represents content types as normalized strings, with constants for images, video and code
 * languages. The extension and file-name helpers map source files to "text/x-<language>" through
 * one table, which also supplies markdown fence names; markdownLanguageName of text/x-gradle is
 * null, because "gradle" is only a key of that table. forVirtualFile recognizes images only by
 * png, jpg, jpeg and webp. The isKotlin, isJava, isGradle and isXml checks compare the stored
 * strings.
 */
package com.google.studiobot.datamodel.data

/** A content type, as sent to models with attachments and used to name code languages. */
class MimeType private constructor(private val value: String) {
  override fun toString(): String = value

  /**
   * Equality compares the stored strings, which parse trims and lowercases, so parse(" IMAGE/PNG
   * ") equals PNG and works in a when over the constants.
   */
  override fun equals(other: Any?): Boolean = other is MimeType && other.value == value

  override fun hashCode(): Int = value.hashCode()

  companion object {
    @JvmField val PNG = MimeType("image/png")
    @JvmField val JPEG = MimeType("image/jpeg")
    @JvmField val TEXT = MimeType("text/plain")
    @JvmField val TOML = MimeType("text/x-toml")
    @JvmField val WEBP = MimeType("image/webp")
    @JvmField val HEIF = MimeType("image/heif")
    @JvmField val HEIC = MimeType("image/heic")
    @JvmField val MP4 = MimeType("video/mp4")
    @JvmField val C = MimeType("text/x-c")
    @JvmField val CPP = MimeType("text/x-cpp")
    @JvmField val GROOVY = MimeType("text/x-groovy")
    @JvmField val DART = MimeType("text/x-dart")
    @JvmField val MARKDOWN = MimeType("text/x-markdown")
    @JvmField val PROTO = MimeType("text/x-proto")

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

/** The type of [element]'s file: its language by extension, Gradle build scripts told apart ("text/x-gradle", "text/x-gradle-kts"). */
fun MimeType.Companion.forPsiElement(element: com.intellij.psi.PsiElement): MimeType? {
  // A PSI element with no containing file has no type.
  val name = element.containingFile?.name ?: return null
  // Gradle names are tested before the extension, longest suffix first. "build.gradle.kts" gives
  // text/x-gradle-kts, which counts as both Kotlin and Gradle, and "build.gradle" gives
  // text/x-gradle rather than the table's groovy. A name with no dot yields an empty extension and
  // so null.
  return when {
    name.endsWith(".gradle.kts") -> parse("text/x-gradle-kts")
    name.endsWith(".gradle") -> parse("text/x-gradle")
    else -> fromExtension(name.substringAfterLast('.', ""))
  }
}

/** The type of [file]: an image's by its extension, else its source language's; null for neither. */
fun MimeType.Companion.forVirtualFile(project: com.intellij.openapi.project.Project, file: com.intellij.openapi.vfs.VirtualFile): MimeType? =
  when (file.extension?.lowercase()) {
    "png" -> PNG
    "jpg", "jpeg" -> JPEG
    "webp" -> WEBP
    else -> fromExtension(file.extension ?: "")
  }

/**
 * Only these exact strings count: text/x-kotlin, from kt or kts, and the Gradle Kotlin script
 * type.
 */
val MimeType.isKotlin: Boolean get() = toString() == "text/x-kotlin" || toString() == "text/x-gradle-kts"

val MimeType.isJava: Boolean get() = toString() == "text/x-java"

/**
 * This is a prefix test, so both text/x-gradle and text/x-gradle-kts match.
 */
val MimeType.isGradle: Boolean get() = toString().startsWith("text/x-gradle")

/** The same checks on a type that may be unknown (null), which is none of them. */
@JvmName("isKotlinOrNull") fun MimeType?.isKotlin(): Boolean = this?.isKotlin == true

@JvmName("isJavaOrNull") fun MimeType?.isJava(): Boolean = this?.isJava == true

@JvmName("isGradleOrNull") fun MimeType?.isGradle(): Boolean = this?.isGradle == true

/**
 * Matches the type the table gives the xml extension.
 */
@JvmName("isXmlOrNull") fun MimeType?.isXml(): Boolean = this?.toString() == "text/x-xml"
/** Whether these bytes start as an image of [type] does (PNG's or JPEG's signature). */
fun ByteArray.isValidImageBytes(type: MimeType): Boolean {
  // Only PNG and JPEG have a signature here; any other type returns false at once.
  val signature = when (type) {
    MimeType.PNG -> byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
    MimeType.JPEG -> byteArrayOf(0xFF.toByte(), 0xD8.toByte())
    else -> return false
  }
  // Compares the leading bytes only. An array shorter than the signature, such as two bytes
  // checked as PNG, gives false.
  return size >= signature.size && signature.indices.all { this[it] == signature[it] }
}
