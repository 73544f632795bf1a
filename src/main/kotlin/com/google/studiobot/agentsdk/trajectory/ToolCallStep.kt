/*
 * A tool call as a trajectory records it. Observers see the read-only interface, and the handler
 * writes to MutableToolCallStep. Payload and response go through setters that fire onChange after
 * storing. Status changes do not fire it. Execution data collects in a concurrent map and is
 * copied out as a snapshot.
 */
package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.agentsdk.tools.Key
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolExecutionDataSnapshot
import java.util.concurrent.ConcurrentHashMap
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus

/** One call of a tool by the model: its arguments, what it shows, where it stands and its answer. */
interface ToolCallStep : Step {
  /** The id the model gave the call; its answer is sent back under it. */
  val toolCallId: String
  val toolName: String
  /** The call's arguments, as the model wrote them, read into plain values. */
  val args: Map<String, Any?>
  val payload: ToolCallPayload<*>?
  val status: StepStatus
  val response: Response
}

/** The tool call step that a tool's handler fills in: its payload and its response. */
class MutableToolCallStep internal constructor(
  override val id: String,
  override val toolCallId: String,
  override val toolName: String,
  override val args: Map<String, Any?>,
  private val onChange: (MutableToolCallStep) -> Unit,
) : ToolCallStep {
  @Volatile override var payload: ToolCallPayload<*>? = null
    private set

  @Volatile override var status: StepStatus = StepStatus.PREPARING
    private set

  /**
   * Holds no content and an undefined status until the handler sets a response.
   */
  @Volatile override var response: Response = Response(null, ToolExecutionStatus.UNDEFINED_STATUS)
    private set

  private val executionData = ConcurrentHashMap<Key<*>, Any>()

  /** Records [value] under [key] for the listeners of the finished call. */
  fun <T : Any> putExecutionData(key: Key<T>, value: T) {
    executionData[key] = value
  }

  /**
   * Copies the map, so data recorded after the snapshot is not in it.
   */
  internal fun executionDataSnapshot(): ToolExecutionDataSnapshot = ToolExecutionDataSnapshot(executionData.toMap())

  fun updatePayload(payload: ToolCallPayload<*>) {
    this.payload = payload
    // Runs after the field is set, so the listener reads the new payload from the step it is
    // given.
    onChange(this)
  }

  fun setResponse(response: Response) {
    this.response = response
    onChange(this)
  }

  internal fun updateStatus(status: StepStatus) {
    // No onChange here, so status changes are not reported to the listener.
    this.status = status
  }
}
