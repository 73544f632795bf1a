// Stand-in for the IDE's embedding request type of its AI plug-in API: a text to embed, as a document
// to be found (with its title) or as a query to find documents with.
package com.android.tools.idea.studiobot

sealed class EmbeddingRequest {
  abstract val text: String

  data class ForDocument(override val text: String, val documentTitle: String? = null) : EmbeddingRequest()

  data class ForQuery(override val text: String) : EmbeddingRequest()
}
