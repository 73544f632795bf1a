/*
 * Accumulates a streamed model reply. Each chunk passed to append extends text and thought and
 * adds tool calls. It also overwrites usage and the model name when the chunk carries them. The
 * fields are volatile so other threads see the latest values. The private setters leave changes to
 * this module's append and replaceText.
 */
package com.google.studiobot.agentsdk.trajectory

import com.google.studiobot.datamodel.models.FinishReason
import com.google.studiobot.datamodel.models.ModelResponse
import com.google.studiobot.datamodel.models.ModelUsageStats
import com.google.studiobot.datamodel.models.ToolCall

/** The model's answer to one request, filled in as its pieces stream in. */
class ModelResponseStep(override val id: String) : Step {
  @Volatile var text: String? = null
    private set

  @Volatile var thought: String? = null
    private set

  @Volatile var toolCalls: List<ToolCall> = emptyList()
    private set

  @Volatile var usage: ModelUsageStats? = null
    private set

  @Volatile var finishReason: FinishReason = FinishReason.UNSPECIFIED
    private set

  @Volatile var modelName: String? = null
    private set

  internal fun replaceText(text: String) {
    this.text = text
  }

  internal fun append(response: ModelResponse) {
    response.text?.let { text = (text ?: "") + it }
    response.thinking?.let { thought = (thought ?: "") + it }
    if (response.toolCalls.isNotEmpty()) toolCalls = toolCalls + response.toolCalls
    response.usage?.let { usage = it }
    response.modelName?.let { modelName = it }
    // A chunk with UNSPECIFIED keeps the earlier reason, so a finish reason seen once is not lost
    // to later chunks.
    if (response.finishReason != FinishReason.UNSPECIFIED) finishReason = response.finishReason
  }
}
