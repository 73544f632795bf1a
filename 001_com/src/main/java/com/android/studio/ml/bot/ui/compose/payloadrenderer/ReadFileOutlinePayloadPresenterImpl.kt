/*
 * Turns a stream of outline-reading tool steps into chat UI state, attaching file and per-item
 * icons taken from the project's PSI. Each step from stepFlow passes through toCustomUiState,
 * which either reuses icons from the last emitted state, when the file name and ordered item keys
 * match, or resolves them again inside a read action. Icons are joined to outline items by a
 * string key built from indent, signature and line range. Navigation reads the current step's
 * path, and onHidden cancels the scope that keeps uiState collecting.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.toKeyedIconOrNull
import com.google.aiplugin.agents.tools.read.ReadFileOutlineItem
import com.google.aiplugin.agents.tools.read.ReadFileOutlinePayload
import com.google.aiplugin.agents.tools.read.StructureItem
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.controller.actions.NavigateToTargetAction
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.api.ReadFileOutlineToolPayloadPresenter
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn

class ReadFileOutlinePayloadPresenterImpl(
  private val project: Project,
  private val stepFlow: StateFlow<ToolCallStep>,
) : ReadFileOutlineToolPayloadPresenter {

  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /**
   * Last state produced by the mapping below; it is read and written only inside mapLatest so
   * icons can be carried over between steps.
   */
  private var previousUiState: CustomToolUiState.ReadFileOutline? = null

  /**
   * mapLatest cancels a running transform when a newer step arrives, so a superseded icon lookup
   * never updates previousUiState. Eagerly starts collecting at construction, and the value stays
   * null until the first step is mapped.
   */
  override val uiState =
    stepFlow
      .mapLatest { step ->
        val previous = previousUiState
        val result = toCustomUiState(step, previous)
        previousUiState = result
        result
      }
      .stateIn(coroutineScope, SharingStarted.Eagerly, null)

  override fun navigateToPath(line: Int) {
    // Does nothing when the current step carries another payload type.
    val payload = stepFlow.value.payload as? ReadFileOutlinePayload ?: return
    NavigateToTargetAction.navigate(project, payload.args.absolutePath, line)
  }

  override fun onHidden() {
    // The scope is never recreated, so uiState stops updating for good once this runs.
    coroutineScope.cancel()
  }

  private suspend fun toCustomUiState(
    step: ToolCallStep,
    previousState: CustomToolUiState.ReadFileOutline? = null,
  ): CustomToolUiState.ReadFileOutline? {
    // A null result is also stored as previousUiState, so the next outline step resolves its icons
    // afresh.
    val payload = step.payload as? ReadFileOutlinePayload ?: return null

    // Reuse icons from the previous state when the outline is unchanged.
    val (fileIcon, itemIcons) =
      if (previousState != null && canReuseIconsFor(previousState, payload)) {
        toResolvedIcons(previousState)
      } else {
        resolveIcons(payload.args.absolutePath)
      }

    // Running steps are never flagged as errors; only a final status with an error execution
    // status counts.
    val isError = step.status.isFinalState && step.response.executionStatus.isError
    val title =
      when {
        // A null or empty response message falls back to the fixed text.
        isError -> step.response.message?.takeIf { it.isNotEmpty() } ?: "Failed to read file outline"
        step.status == StepStatus.DONE -> payload.completedDisplayText
        else -> payload.runningDisplayText
      }

    // Each item's (first, second) range becomes an inclusive IntRange, e.g. (3, 7) gives 3..7. An
    // item whose key has no resolved icon gets a null icon.
    return CustomToolUiState.ReadFileOutline(
      title = title,
      status = step.status,
      isError = isError,
      displayFileName = payload.displayFileName ?: File(payload.args.absolutePath).name,
      fileIcon = fileIcon,
      items =
        payload.items.map { item ->
          CustomToolUiState.OutlineItem(
            indent = item.indent,
            signature = item.signature,
            lineRange = item.lineRange?.let { it.first..it.second },
            icon = itemIcons[iconKey(item)],
          )
        },
      totalItems = payload.totalItems,
      itemOffset = payload.args.itemOffset,
    )
  }

  /**
   * Resolves file and per-item icons inside a read action.
   */
  private suspend fun resolveIcons(
    absolutePath: String,
  ): ResolvedIcons {
    // An unknown path yields empty icons, so every icon in the state is null.
    val findVirtualFile = findVirtualFile(absolutePath) ?: return ResolvedIcons()

    return readAction {
      // PSI lookups must run inside the read action.
      val psiFile = PsiManager.getInstance(project).findFile(findVirtualFile) ?: return@readAction ResolvedIcons()
      val fileIcon = psiFile.getIcon(0)?.let { it.toKeyedIconOrNull(
        ReadFileOutlinePayloadPresenterImpl::class.java) }

      // associate keeps the last entry for a repeated key, so structure items with equal indent,
      // signature and range share one icon.
      val itemIcons =
        StructureItem.getStructureItems(psiFile).associate { structureItem ->
          iconKey(structureItem) to structureItem.icon?.let {
            it.toKeyedIconOrNull(ReadFileOutlinePayloadPresenterImpl::class.java) }
        }
      ResolvedIcons(fileIcon, itemIcons)
    }
  }

  /**
   * Checks whether icons from [previous] can be safely reused for [payload].
   */
  private fun canReuseIconsFor(
    previous: CustomToolUiState.ReadFileOutline,
    payload: ReadFileOutlinePayload,
  ): Boolean {
    // Uses the same file-name fallback as toCustomUiState, so both sides compare like for like.
    if (previous.displayFileName != (payload.displayFileName ?: File(payload.args.absolutePath).name)) return false
    val prevKeys = previous.items.map { iconKey(it) }
    val curKeys = payload.items.map { iconKey(it) }
    // List equality, so the count and order of items must match as well as their keys.
    return prevKeys == curKeys
  }

  private fun toResolvedIcons(previous: CustomToolUiState.ReadFileOutline): ResolvedIcons {
    return ResolvedIcons(
      previous.fileIcon,
      previous.items.associate { iconKey(it) to it.icon },
    )
  }

  private fun iconKey(item: StructureItem) =
    listOf(item.indent.toString(), item.signature, item.lineRange?.toString() ?: "")
      .joinToString("|")

  /**
   * A null range leaves an empty last field; since keys are plain strings, the range's text form
   * is part of an item's identity.
   */
  private fun iconKey(item: ReadFileOutlineItem) =
    listOf(item.indent.toString(), item.signature, item.lineRange?.toString() ?: "")
      .joinToString("|")

  /**
   * An item at indent 1 with signature "val x" and range 4..9 gets key "1|val x|4..9"; with no
   * range it is "1|val x|".
   */
  private fun iconKey(item: CustomToolUiState.OutlineItem) =
    listOf(
        item.indent.toString(),
        item.signature,
        item.lineRange?.let { "${it.first}..${it.last}" } ?: "",
      )
      .joinToString("|")

  /**
   * The defaults give the all-null result used when the file or its PSI is not found.
   */
  private data class ResolvedIcons(
    val fileIcon: KeyedIcon? = null,
    val itemIcons: Map<String, KeyedIcon?> = emptyMap(),
  )
}
