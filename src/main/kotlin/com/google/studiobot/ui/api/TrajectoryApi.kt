package com.google.studiobot.ui.api

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.extensions.ExtensionPointName

/** Where the agent chat shows files in its own panel; actions find it in their data context. */
interface NestedEditorHost

object TrajectoryDataKeys {
  @JvmField val NESTED_EDITOR_HOST: DataKey<NestedEditorHost> = DataKey.create("studiobot.trajectory.nestedEditorHost")
}

/**
 * Keeps the presenters of the tool calls' payload cards of a timeline. It holds none while no tool
 * payload renderer is registered; the timeline then draws each call as a plain card.
 */
class ToolPresenterStore

/** What an empty conversation shows: a greeting, the user's name and queries to start from; registered on [EP_NAME]. */
interface EmptyStateProvider {
  val suggestedQueries: List<String>
  val greeting: String
  val userName: String?

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<EmptyStateProvider> = ExtensionPointName.create("com.android.sml.emptyStateProvider")
  }
}
