/*
 * Adds a fixed progress-reporting instruction to the system-instructions operation of an agent's
 * prompt, keeping what the agent already does to that section.
 */
package com.google.studiobot.agentsdk.progressui

import com.google.studiobot.agentsdk.prompt.PromptSectionOp
import com.google.studiobot.agentsdk.prompt.PromptSectionType

/**
 * The prompt [operations] with an instruction to show the task's progress to the user with
 * update_progress_ui under the task name [displayName], added to the system instructions.
 */
fun withProgressUi(operations: Map<PromptSectionType, PromptSectionOp>, displayName: String): Map<PromptSectionType, PromptSectionOp> {
  val type = PromptSectionType.SYSTEM_INSTRUCTIONS
  val text =
    "Show the user the progress of the task with the update_progress_ui tool: INITIALIZE it with taskName \"$displayName\" " +
      "and its phases and steps once you know them, then UPDATE_STEP each step as it starts and ends."
  // The kind of the existing operation is kept and the instruction follows its content after a
  // blank line; a Remove becomes a Replace with the instruction alone, so the default section
  // stays out.
  val op =
    when (val current = operations[type]) {
      is PromptSectionOp.Replace -> PromptSectionOp.Replace(type, "${current.content}\n\n$text")
      is PromptSectionOp.Append -> PromptSectionOp.Append(type, "${current.content}\n\n$text")
      is PromptSectionOp.Remove -> PromptSectionOp.Replace(type, text)
      // With no operation, Append puts the instruction after the default system instructions.
      null -> PromptSectionOp.Append(type, text)
    }
  return operations + (type to op)
}
