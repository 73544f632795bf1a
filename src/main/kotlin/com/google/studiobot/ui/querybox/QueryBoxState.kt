package com.google.studiobot.ui.querybox

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.MimeType
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList

/** Something a query can refer to, shown as a chip in the query; the model gets [promptString] in its place. */
interface QueryReference {
  val promptString: String
  val shortName: String
  val detailedName: String
  val category: Category
  val icon: KnownIcon?

  enum class Category { FILE, COMMANDS, PREVIEW, UNKNOWN }
}

/** A reference to a file of the project. */
data class FileQueryReference(val path: String, override val icon: KnownIcon? = null) : QueryReference {
  override val promptString: String get() = "File: $path"
  override val shortName: String get() = path.substringAfterLast('/')
  override val detailedName: String get() = path
  override val category: QueryReference.Category get() = QueryReference.Category.FILE
}

/** A reference the chat cannot open again, kept for its text. */
data class PlainQueryReference(
  override val promptString: String,
  override val shortName: String,
  override val detailedName: String,
  override val category: QueryReference.Category = QueryReference.Category.UNKNOWN,
  override val icon: KnownIcon? = null,
) : QueryReference

/** A reference to code that a lookup provider found; the model gets [query] in its place. */
data class PsiElementQueryReference(
  val display: String,
  override val icon: KnownIcon?,
  val query: String,
  override val category: QueryReference.Category,
  val mentionFqName: String,
) : QueryReference {
  override val promptString: String get() = query
  override val shortName: String get() = display
  override val detailedName: String get() = mentionFqName
}

/** The query box's content at one moment, to keep as a draft. */
data class QueryBoxStateSnapshot(
  val text: String,
  val attachedFiles: PersistentList<Blob>,
  val inlineReferences: PersistentList<QueryBoxState.InlineReference>,
)

sealed interface QueryBoxEvent {
  /** Attach the file of the focused editor. */
  data object Attach : QueryBoxEvent

  data class ImagePasted(val blob: Blob) : QueryBoxEvent

  data class RemoveAttachment(val blob: Blob) : QueryBoxEvent

  data class RemoveReference(val reference: QueryBoxState.InlineReference) : QueryBoxEvent
}

/** The text the user is writing, the spans of it that refer to something, and the attached images. */
class QueryBoxState(snapshot: QueryBoxStateSnapshot? = null) {
  /** A span of the text that refers to [referencedItem], drawn as a chip with [displayName]. */
  data class InlineReference(val range: TextRange, val displayName: String, val referencedItem: QueryReference)

  val textFieldState = TextFieldState(snapshot?.text.orEmpty())
  var inlineReferences: PersistentList<InlineReference> by mutableStateOf(snapshot?.inlineReferences ?: persistentListOf())
  var attachedFiles: PersistentList<Blob> by mutableStateOf(snapshot?.attachedFiles ?: persistentListOf())

  /** The references the `@` completion popup lists; empty while it is closed. */
  var completions: List<QueryReference> by mutableStateOf(emptyList())

  val text: String get() = textFieldState.text.toString()

  fun snapshot(): QueryBoxStateSnapshot = QueryBoxStateSnapshot(text, attachedFiles, validReferences().toPersistentList())

  fun restore(snapshot: QueryBoxStateSnapshot?) {
    textFieldState.setTextAndPlaceCursorAtEnd(snapshot?.text.orEmpty())
    inlineReferences = snapshot?.inlineReferences ?: persistentListOf()
    attachedFiles = snapshot?.attachedFiles ?: persistentListOf()
  }

  fun clear() = restore(null)

  /** Adds [reference] at the end of the text. */
  fun addReference(reference: QueryReference) {
    val start = text.length + if (text.isEmpty() || text.endsWith(' ')) 0 else 1
    val name = "@" + reference.shortName
    textFieldState.setTextAndPlaceCursorAtEnd(text.padEnd(start) + name + " ")
    inlineReferences = (inlineReferences + InlineReference(TextRange(start, start + name.length), name, reference)).toPersistentList()
  }

  /** The word typed after an `@` that ends at the caret, or null when the caret is not in one. */
  val mentionPrefix: String?
    get() = MENTION.find(text.substring(0, textFieldState.selection.start.coerceAtMost(text.length)))?.groupValues?.get(1)

  /** Puts [reference] as a chip in place of the `@` word before the caret. */
  fun completeMention(reference: QueryReference) {
    val end = textFieldState.selection.start
    val start = text.lastIndexOf('@', end - 1)
    val name = "@" + reference.shortName
    textFieldState.edit {
      replace(start, end, "$name ")
      placeCursorBeforeCharAt(start + name.length + 1)
    }
    inlineReferences = (inlineReferences + InlineReference(TextRange(start, start + name.length), name, reference)).toPersistentList()
    completions = emptyList()
  }

  /** The references whose span still reads as their name; an edit into a chip drops it. */
  fun validReferences(): List<InlineReference> =
    inlineReferences.filter { it.range.end <= text.length && text.substring(it.range.start, it.range.end) == it.displayName }

  private companion object {
    val MENTION = Regex("(?:^|\\s)@(\\w*)$")
  }

  /** Pastes the clipboard: an image becomes [QueryBoxEvent.ImagePasted], text goes into the box. */
  fun performPaste(onEvent: (QueryBoxEvent) -> Unit) {
    val clipboard = Toolkit.getDefaultToolkit().systemClipboard
    when {
      clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor) -> {
        val image = clipboard.getData(DataFlavor.imageFlavor) as java.awt.Image
        val buffered = BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB)
        buffered.createGraphics().apply { drawImage(image, 0, 0, null); dispose() }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(buffered, "png", it) }.toByteArray()
        onEvent(QueryBoxEvent.ImagePasted(Blob(bytes, MimeType.PNG)))
      }
      clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor) -> {
        val pasted = clipboard.getData(DataFlavor.stringFlavor) as String
        textFieldState.edit { replace(selection.min, selection.max, pasted) }
      }
    }
  }
}
