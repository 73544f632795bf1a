/*
 * The user's turn in a trajectory: raw text, attached blobs, and references over spans of that
 * text, from which the model's prompt is built.
 */
package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.datamodel.data.Blob

/** The user's query in a conversation's trajectory, with its attachments and what spans of it refer to. */
class UserQueryStep(
  override val id: String,
  val query: String,
  val blobs: List<Blob> = emptyList(),
  val payloads: List<UserQueryPayload> = emptyList(),
) : Step {
  /**
   * The text the model gets: each referenced span replaced by its prompt string, and references to
   * no span (an empty range) added on lines of their own.
   */
  val promptText: String
    get() {
      val references = payloads.filterIsInstance<UserQueryPayload.Reference>()
      // Only non-empty ranges that fit inside the query are replaced. Empty, reversed or
      // out-of-range ones go to the extra list and are appended.
      val (spans, extra) = references.partition { it.textRangeStart < it.textRangeEnd && it.textRangeEnd <= query.length }
      val text = StringBuilder(query)
      // Replacing from the last span to the first keeps earlier offsets valid. For "see a and b"
      // with spans 4..5 and 10..11, the span at 10 is replaced first, so 4..5 still points at "a".
      spans.sortedByDescending { it.textRangeStart }.forEach { text.replace(it.textRangeStart, it.textRangeEnd, it.promptString) }
      // Each extra reference goes on a new line after the text, in payload order.
      extra.forEach { text.append('\n').append(it.promptString) }
      return text.toString()
    }

  /** What a query carries beside its text. */
  sealed interface UserQueryPayload {
    /** A span of the query's text that refers to something, such as a file; the model gets [promptString] in its place. */
    data class Reference(
      val promptString: String,
      val textRangeStart: Int,
      val textRangeEnd: Int,
      val shortName: String = "",
      val detailedName: String = "",
      val category: ReferenceCategory = ReferenceCategory.UNKNOWN,
    ) : UserQueryPayload

    enum class ReferenceCategory {
      FILE,
      UNKNOWN,
    }
  }
}
