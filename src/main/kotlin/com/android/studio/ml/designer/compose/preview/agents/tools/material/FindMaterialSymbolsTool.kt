/*
 * Searches Material Symbols for the keywords and waits for the user to pick one in the chat card.
 * The handler moves the card's payload through Searching, then Error, NoResults or
 * WaitingForChoice; while it waits, the payload carries a callback that completes a deferred
 * value, and the pick is then shown as Found and answered as JSON.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools.material

import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json

/**
 * All keywords go into a single search, so one call covers one icon intent.
 */
@Serializable
data class FindMaterialSymbolsArgs(
  @ToolArgument(description = "All keywords, synonyms and candidate icon names for one icon intent, searched at once.")
  val keywords: List<String>,
)

/** One symbol the user can pick. */
@Serializable data class ChoiceOption(val name: String)

/** The card's state: the search status and, while the user picks, what a pick answers. */
@Serializable
data class MaterialIconSearchPayload<T>(
  override val args: T,
  val status: MaterialIconSearchStatus = MaterialIconSearchStatus.Searching,
  val varString: String = DEFAULT_SETTINGS,
  val colorString: String? = null,
  @Transient val onChoiceSelected: ((MaterialSymbolSelection) -> Unit)? = null,
) : ToolCallPayload<T> {
  /**
   * The card always uses the image icon and fixed running and completed texts.
   */
  override val icon: ToolIconEnum get() = ToolIconEnum.IMAGE
  override val runningDisplayText: String get() = "Searching Material Symbols"
  override val completedDisplayText: String get() = "Searched Material Symbols"
}

/**
 * Settings string used when a payload is built without one.
 */
internal const val DEFAULT_SETTINGS = "FILL0_wght400_GRAD0_opsz24"

@ToolDescription(
  summary = "Shows the Material Symbols matching the keywords in a grid, and answers the one the user picks",
  description = "Searches Material Symbols for all the keywords at once and lets the user pick one. Answers the picked symbol's name, settings and color as JSON, to pass to download_material_symbol_tool.",
)
@ToolResult(description = "JSON with the picked symbol's name, settings and color, or a message that nothing matched.")
class FindMaterialSymbolsTool : Tool<FindMaterialSymbolsArgs> {
  override val name = "find_material_symbols_tool"
  override val serializationId = "MaterialIconSearchPayload_FindMaterialSymbolsTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<FindMaterialSymbolsArgs>> =
    MaterialIconSearchPayload.serializer(FindMaterialSymbolsArgs.serializer())

  override fun createHandler(context: ToolContext, args: FindMaterialSymbolsArgs): ToolHandler =
    object : ToolHandler {
      // Each updatePayload replaces the card's whole state, so every call builds a complete
      // payload.
      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        step.updatePayload(MaterialIconSearchPayload(args))
        val names = try {
          searchMaterialSymbols(args.keywords)
        } catch (e: Exception) {
          // The card shows the error state before the tool answers with the error.
          step.updatePayload(MaterialIconSearchPayload(args, MaterialIconSearchStatus.Error(e.message.orEmpty())))
          return step.setResponse(Response.error("Material Symbols search failed: ${e.message}"))
        }
        if (names.isEmpty()) {
          step.updatePayload(MaterialIconSearchPayload(args, MaterialIconSearchStatus.NoResults))
          // No match is answered as a success with a message, not as an error.
          return step.setResponse(Response.success("No Material Symbols match ${args.keywords}."))
        }
        // The handler suspends on this deferred until the card reports a pick.
        val choice = CompletableDeferred<MaterialSymbolSelection>()
        step.updatePayload(
          MaterialIconSearchPayload(args, MaterialIconSearchStatus.WaitingForChoice(names.map(::ChoiceOption)), onChoiceSelected = { choice.complete(it) })
        )
        // Suspends until a pick arrives or the coroutine is cancelled.
        val picked = choice.await()
        step.updatePayload(MaterialIconSearchPayload(args, MaterialIconSearchStatus.Found(picked.name, picked.settings, picked.color)))
        step.setResponse(Response.success(Json.encodeToString(MaterialSymbolSelection.serializer(), picked)))
      }
    }
}
