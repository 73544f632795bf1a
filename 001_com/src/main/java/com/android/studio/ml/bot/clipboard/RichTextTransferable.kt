/*
 * Packages one piece of text for the clipboard as Markdown, HTML, plain text and optionally RTF,
 * plus editor block data, each kept under its own flavor. The companion builds the flavor lists by
 * crossing MIME types with the String, Reader and InputStream representation classes, and the init
 * block keeps extra data off those built-in types. getTransferDataFlavors and
 * isDataFlavorSupported advertise the same set. getTransferData resolves a flavor first against
 * extra data, then by MIME type to one of the strings, which it wraps in the class the flavor asks
 * for.
 */
package com.android.studio.ml.bot.clipboard

import com.intellij.codeInsight.editorActions.TextBlockTransferableData

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.Reader
import java.io.StringReader

/**
 * Implementation of [Transferable] which provides text as Markdown, HTML and plain text, optionally as RTF, and any
 * extra data passed in.
 */
class RichTextTransferable(
  val html: String,
  val markdown: String,
  val plainText: String,
  val richText: String? = null,
  val extraData: List<ExtraData<*>> = emptyList<ExtraData<*>>(),
) : Transferable {

  /**
   * getTransferData checks extra data before the built-in strings, so an extra entry under one of
   * these types would shadow the constructor's text; these checks fail construction with
   * IllegalArgumentException instead.
   */
  init {
    require(extraData.none { it.flavor.isMimeTypeEqual(MIME_TYPE_RTF) }) {
      "RTF data should be passed in via the richText parameter, not the extraData one"
    }

    require(extraData.none { it.flavor.isMimeTypeEqual(MIME_TYPE_HTML) }) {
      "HTML data should be passed in via the html parameter, not the extraData one"
    }

    require(extraData.none { it.flavor.isMimeTypeEqual(MIME_TYPE_MARKDOWN) }) {
      "Markdown data should be passed in via the markdown parameter, not the extraData one"
    }

    require(extraData.none { it.flavor.isMimeTypeEqual(MIME_TYPE_PLAINTEXT) }) {
      "Plain text data should be passed in via the plainText parameter, not the extraData one"
    }

    require(extraData.none { it.flavor == DataFlavor.stringFlavor }) {
      "String data is obtained from the plainText, don't pass it in extraData"
    }
  }

  /**
   * Returns the base text flavors, the flavors of the extra data and, if [richText] is set, the RTF flavors.
   *
   * @return The array of supported [DataFlavor]s
   */
  override fun getTransferDataFlavors(): Array<DataFlavor> {
    val textFlavors = baseSupportedFlavors + extraData.map { it.flavor }
    return if (richText != null) {
      // RTF is offered only when richText was given, matching the null check in
      // isDataFlavorSupported.
      textFlavors + rtfFlavors
    } else {
      textFlavors
    }.toTypedArray()
  }

  override fun isDataFlavorSupported(flavor: DataFlavor): Boolean {
    if (baseSupportedFlavors.any { it == flavor }) return true
    if (richText != null) {
      if (rtfFlavors.any { it == flavor }) return true
    }
    if (extraData.any { it.flavor == flavor }) return true
    return false
  }

  override fun getTransferData(flavor: DataFlavor): Any {
    // Matching is by exact flavor equality, so extra data is returned as stored, never wrapped in
    // a Reader or stream.
    val matchingExtraData = extraData.find { it.flavor == flavor }
    if (matchingExtraData != null) return matchingExtraData.data

    // A null richText makes an RTF request fall through to UnsupportedFlavorException below.
    val stringData =
      when {
        flavor.isMimeTypeEqual(MIME_TYPE_RTF) -> richText
        flavor.isMimeTypeEqual(MIME_TYPE_MARKDOWN) -> markdown
        flavor.isMimeTypeEqual(MIME_TYPE_HTML) -> html
        flavor.isMimeTypeEqual(MIME_TYPE_PLAINTEXT) -> plainText
        flavor == DataFlavor.stringFlavor -> plainText
        else -> null
      }
    if (stringData == null) throw UnsupportedFlavorException(flavor)

    // For example, "text/html;class=java.io.Reader" picks html and returns a StringReader over it.
    return when (flavor.representationClass) {
      String::class.java -> stringData
      Reader::class.java -> StringReader(stringData)
      // Kotlin's toByteArray encodes as UTF-8.
      InputStream::class.java -> ByteArrayInputStream(stringData.toByteArray())
      null -> stringData
      else -> throw UnsupportedFlavorException(flavor)
    }
  }

  companion object {
    const val MIME_TYPE_HTML = "text/html"
    const val MIME_TYPE_PLAINTEXT = "text/plain"
    const val MIME_TYPE_MARKDOWN = "text/markdown"
    const val MIME_TYPE_RTF = "text/rtf"

    private val baseSupportedClasses: List<Class<*>> =
      listOf(String::class.java, Reader::class.java, InputStream::class.java)

    private val supportedMimeTypes: List<String> =
      listOf(MIME_TYPE_MARKDOWN, MIME_TYPE_HTML, MIME_TYPE_PLAINTEXT)

    private val rtfFlavors: List<DataFlavor> =
      baseSupportedClasses.map { DataFlavor("$MIME_TYPE_RTF;class=${it.name}") }

    /**
     * Three MIME types times three classes gives nine flavors, plus three bare MIME flavors and
     * stringFlavor, for thirteen entries.
     */
    private val baseSupportedFlavors: List<DataFlavor> =
      supportedMimeTypes.flatMap { mime -> baseSupportedClasses.map { "$mime;class=${it.name}" }.map(::DataFlavor) } +
        supportedMimeTypes.map(::DataFlavor) +
        DataFlavor.stringFlavor
  }

  /**
   * Pairs a flavor with an editor block payload.
   */
  data class ExtraData<T>(val flavor: DataFlavor, val data: T) where T : TextBlockTransferableData
}
