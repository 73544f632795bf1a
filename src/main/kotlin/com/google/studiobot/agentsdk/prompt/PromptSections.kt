/*
 * Builds an agent's system prompt from typed sections. A builder records at most one operation per
 * section type, and the last call for a type wins. applySectionOperations applies the operations
 * to the default section texts, and buildPrompt joins the result. The prompt's layout follows the
 * entry order of PromptSectionType, never the order in which operations were given.
 */
package com.google.studiobot.agentsdk.prompt

/** The sections of an agent's system prompt, in the order the prompt lists them. */
enum class PromptSectionType {
  PERSONA,
  SYSTEM_INSTRUCTIONS,
  DOMAIN_INSTRUCTIONS,
  PROJECT_STRUCTURE,
  TOOL_INSTRUCTIONS,
  SKILLS,
}

/** How an agent changes one section of the default system prompt. */
sealed class PromptSectionOp {
  abstract val type: PromptSectionType

  data class Replace(override val type: PromptSectionType, val content: String) : PromptSectionOp()

  data class Append(override val type: PromptSectionType, val content: String) : PromptSectionOp()

  data class Remove(override val type: PromptSectionType) : PromptSectionOp()
}

/** The builder a prompt's section operations are written with. */
typealias SectionOperationBuilder = PromptSectionOperationBuilder

/** Collects one operation per section. */
class PromptSectionOperationBuilder {
  /**
   * A linked map keeps the position of a type's first write; a later call for the same type
   * replaces the operation without moving it.
   */
  private val operations = linkedMapOf<PromptSectionType, PromptSectionOp>()

  fun replace(type: PromptSectionType, content: String) {
    operations[type] = PromptSectionOp.Replace(type, content)
  }

  fun append(type: PromptSectionType, content: String) {
    operations[type] = PromptSectionOp.Append(type, content)
  }

  fun remove(type: PromptSectionType) {
    operations[type] = PromptSectionOp.Remove(type)
  }

  companion object {
    fun build(block: PromptSectionOperationBuilder.() -> Unit): Map<PromptSectionType, PromptSectionOp> =
      PromptSectionOperationBuilder().apply(block).operations.toMap()

    /** A prompt of [systemInstructions] alone. */
    fun createSystemInstructionAndRemoveAllOthers(systemInstructions: String): Map<PromptSectionType, PromptSectionOp> = build {
      // Removing every section and then replacing SYSTEM_INSTRUCTIONS leaves it as the only
      // section, since the replace overwrites its remove.
      PromptSectionType.entries.forEach { remove(it) }
      replace(PromptSectionType.SYSTEM_INSTRUCTIONS, systemInstructions)
    }
  }
}

/** Applies [operations] to [sections]: replaced, appended to (after a blank line) or removed. */
fun applySectionOperations(
  sections: Map<PromptSectionType, String>,
  operations: Map<PromptSectionType, PromptSectionOp>,
): Map<PromptSectionType, String> {
  val result = sections.toMutableMap()
  // An Append onto a missing or blank section gives the content alone; otherwise A appended with B
  // gives A, a blank line, then B.
  for (op in operations.values) {
    when (op) {
      is PromptSectionOp.Replace -> result[op.type] = op.content
      is PromptSectionOp.Append -> result[op.type] = listOfNotNull(result[op.type]?.takeIf { it.isNotBlank() }, op.content).joinToString("\n\n")
      is PromptSectionOp.Remove -> result.remove(op.type)
    }
  }
  return result
}

/** The system prompt: the non-blank sections in [PromptSectionType] order, a blank line apart. */
fun buildPrompt(sections: Map<PromptSectionType, String>): String =
  PromptSectionType.entries.mapNotNull { type -> sections[type]?.trim()?.takeIf { it.isNotEmpty() } }.joinToString("\n\n")
