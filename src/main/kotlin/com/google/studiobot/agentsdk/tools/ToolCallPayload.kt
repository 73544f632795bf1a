/*
 * Describes what a tool call displays. SimplePayload is the serializable form: its thinking text
 * becomes the running line and its progress text the completed line.
 */
package com.google.studiobot.agentsdk.tools

import com.google.studiobot.datamodel.icons.ToolIconEnum
import kotlinx.serialization.Serializable

/** What a tool call shows in the conversation while it runs and after it is done. */
interface ToolCallPayload<T> {
  /**
   * The arguments the call was made with, kept beside the displayed text.
   */
  val args: T
  /**
   * No icon unless an implementation overrides this.
   */
  val icon: ToolIconEnum?
    get() = null
  val runningDisplayText: String
  val completedDisplayText: String
}

/** A payload of a tool's arguments and two lines of text: one while it runs and one when it is done. */
@Serializable
data class SimplePayload<T>(
  override val args: T,
  override val icon: ToolIconEnum? = null,
  val thinking: String,
  val progressText: String,
) : ToolCallPayload<T> {
  override val runningDisplayText: String
    get() = thinking

  /**
   * Once the call is done, the progress text replaces the thinking text.
   */
  override val completedDisplayText: String
    get() = progressText
}

/** The payload of a call that needs the user's leave (such as to fetch a URL): its arguments and two lines of text. */
typealias SimplePayloadWithPermissions<T> = SimplePayload<T>
