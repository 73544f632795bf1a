/*
 * Sets out how an agent reaches its tools. The model calls a Tool by name, and createHandler
 * builds a ToolHandler for the decoded arguments. The handler's permission request comes first,
 * then run fills in the MutableToolCallStep. The annotations hold the text the model reads about a
 * tool and its arguments. ToolArgument is a SerialInfo annotation, so it can be read back from
 * serial descriptors.
 */
package com.google.studiobot.agentsdk.tools

import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialInfo

/**
 * A tool an agent can call. [T] is the tool's arguments, a serializable class whose properties are
 * described with [ToolArgument]; the tool class itself carries [ToolDescription].
 */
interface Tool<T> {
  /** The name the model calls the tool by. */
  val name: String

  /** Whether the tool leaves the project as it is. */
  val isReadOnly: Boolean
    get() = false

  /** Names the stored form of this tool's payloads. */
  val serializationId: String

  /**
   * Serializer of the payloads this tool stores. The out variance lets a tool supply a serializer
   * of its own payload class, such as SimplePayload of its arguments.
   */
  val payloadSerializer: KSerializer<out ToolCallPayload<T>>

  /** A handler for one call of the tool with [args]. */
  fun createHandler(context: ToolContext, args: T): ToolHandler
}

/** Runs one tool call: it records the call's payload and sets its response on [MutableToolCallStep]. */
interface ToolHandler {
  /** What the call needs the user's leave for, asked before it runs; null when it needs none. */
  suspend fun getPermissionRequest(): PermissionRequest? = null

  /**
   * Returns nothing, so everything the call produces must be left on step, through setResponse or
   * updatePayload.
   */
  suspend fun run(step: MutableToolCallStep, trajectory: Trajectory)
}

/** Describes a tool to the model: what it does, how to use it and examples of calls. */
@Target(AnnotationTarget.CLASS)
annotation class ToolDescription(
  val summary: String,
  val description: String = "",
  val instructions: String = "",
  val examples: Array<String> = [],
)

/** Describes what a tool returns. */
@Target(AnnotationTarget.CLASS)
annotation class ToolResult(val description: String)

/** Describes one argument of a tool to the model. */
@SerialInfo
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class ToolArgument(val description: String)
