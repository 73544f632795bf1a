/*
 * Defines the extension point the query box asks for references matching the word typed after an
 * `@`, along with that lookup's trigger and context.
 */
package com.google.studiobot.controller.querybox

import com.google.studiobot.ui.querybox.QueryReference
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

/** What opened the query box's completion popup: an `@` typed before a word. */
enum class CompletionTrigger { AT_SIGN }

/** A source of the references the query box's `@` popup lists; registered on [EP_NAME]. */
interface ReferenceLookupProvider {
  /** The references whose names match [prefix], the word typed after the `@`; at most [maxReferences]. */
  suspend fun getReferences(context: Context, trigger: CompletionTrigger, prefix: String, maxReferences: Int): List<QueryReference>

  /** Where the lookup runs. */
  class Context(val project: Project)

  companion object {
    // Plug-ins register implementations under this id, and callers find them all through this
    // name.
    @JvmField val EP_NAME: ExtensionPointName<ReferenceLookupProvider> = ExtensionPointName.create("com.android.sml.referenceLookupProvider")
  }
}
