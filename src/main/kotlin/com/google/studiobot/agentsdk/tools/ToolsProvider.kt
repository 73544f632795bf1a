/*
 * Lets plugins supply tool sets by id through an extension point. getToolSet asks providers in
 * list order and takes the first non-null set. AbstractToolsProvider keeps registrations per set
 * id. On every request it filters them by their checks, creates a new instance of each enabled
 * tool class and joins their instructions.
 */
package com.google.studiobot.agentsdk.tools

import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import kotlin.reflect.KClass

/** Supplies the tools of some tool sets; registered on [EP_NAME]. */
interface ToolsProvider {
  /** The tools of [id] in [project], or null if this provider does not offer that set. */
  fun getToolSet(project: Project, id: ToolSetId): ToolSet?

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<ToolsProvider> = ExtensionPointName.create("com.android.sml.toolsProvider")
  }
}

/** The tools of one tool set, with instructions for the model on their use. */
class ToolSet(val id: ToolSetId, val tools: List<Tool<*>>, val instructions: String? = null)

/** The tools of [id] from the first of [providers] that offers it. */
fun getToolSet(providers: List<ToolsProvider>, project: Project, id: ToolSetId): ToolSet? =
  providers.firstNotNullOfOrNull { it.getToolSet(project, id) }

/** A provider that registers tool classes under tool sets, each offered while its check says so. */
abstract class AbstractToolsProvider : ToolsProvider {
  private val registrations = mutableMapOf<ToolSetId, MutableList<Registration>>()

  /**
   * Returns the registration so the caller can chain withInstructions. Registering the same class
   * twice under one id gives two entries.
   */
  protected fun register(id: ToolSetId, toolClass: KClass<out Tool<*>>, isEnabled: () -> Boolean = { true }): Registration =
    Registration(toolClass, isEnabled).also { registrations.getOrPut(id) { mutableListOf() } += it }

  /** Registers [toolClasses] under [id], offered together. */
  protected fun register(id: ToolSetId, vararg toolClasses: KClass<out Tool<*>>) {
    toolClasses.forEach { register(id, it) }
  }

  override fun getToolSet(project: Project, id: ToolSetId): ToolSet? {
    // Checks run on every request, so a set can appear or vanish as they change. If every check
    // fails, the answer is null, which lets a later provider answer for that id.
    val enabled = registrations[id]?.filter { it.isEnabled() }?.takeIf { it.isNotEmpty() } ?: return null
    // Each request builds new instances through the no-argument constructor, made accessible so a
    // private one works. A class without such a constructor fails here.
    val tools = enabled.map { it.toolClass.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance() }
    // Instructions of the enabled registrations, joined by blank lines. If there are none, the
    // result is null rather than an empty string.
    return ToolSet(id, tools, enabled.mapNotNull { it.instructions }.joinToString("\n\n").ifEmpty { null })
  }

  class Registration internal constructor(val toolClass: KClass<out Tool<*>>, val isEnabled: () -> Boolean) {
    var instructions: String? = null
      private set

    /**
     * Sets the instructions on this same registration and returns it.
     */
    fun withInstructions(instructions: String): Registration = apply { this.instructions = instructions }
  }
}
