/*
 * Turns each update of a read-file tool step into timeline UI state and lets the user open the
 * file that was read. When the presenter is built, uiState starts collecting stepFlow on its own
 * background scope, and each step goes through toCustomUiState. That method picks an icon and a
 * status-based title. The icon is reused from the previous state if the path is unchanged, is the
 * skills icon for SKILL.md, or is otherwise resolved from PSI or the file name. previousUiState
 * carries the last result from one emission to the next. onHidden cancels the scope, after which
 * uiState stops following the step.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.resolveFileIconByName
import com.android.studio.ml.bot.ui.compose.toKeyedIconOrNull
import com.google.aiplugin.agents.tools.read.ReadFilePayload
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.controller.actions.NavigateToTargetAction
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.api.ReadFileToolPayloadPresenter
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiManager
import icons.SmlIconsCompose
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn

internal class ReadFilePayloadPresenterImpl(
  private val project: Project,
  stepFlow: StateFlow<ToolCallStep>,
) : ReadFileToolPayloadPresenter {
  private val stepFlow = stepFlow
  /**
   * This scope belongs to this presenter and is cancelled only in onHidden.
   */
  private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * Only the mapLatest block writes this, so icon lookups can be skipped when the next step reads
   * the same path.
   */
  private var previousUiState: CustomToolUiState.ReadFile? = null

  /**
   * mapLatest cancels an unfinished mapping when a newer step arrives, so a slow icon lookup for
   * an old step never overwrites a newer state. A cancelled run also leaves previousUiState
   * untouched. With Eagerly and a null start value, collection begins at construction and uiState
   * stays null until the first mapping finishes.
   */
  @OptIn(ExperimentalCoroutinesApi::class)
  override val uiState: StateFlow<CustomToolUiState?> =
    stepFlow
      .mapLatest { step ->
        val next = toCustomUiState(step, previousUiState)
        previousUiState = next
        next
      }
      .stateIn(coroutineScope, SharingStarted.Eagerly, null)

  /**
   * This reads the current step rather than uiState, so it works before the first state is mapped.
   * It does nothing if the payload is not a ReadFilePayload.
   */
  override fun navigateToPath(line: Int) {
    val payload =
      stepFlow.value.payload as? ReadFilePayload
        ?: return
    NavigateToTargetAction.navigate(project, payload.args.absolutePath, line)
  }

  override fun onHidden() {
    // After this, uiState keeps its last value but no longer updates, and this presenter cannot
    // restart it.
    coroutineScope.cancel()
  }

  private suspend fun toCustomUiState(
    step: ToolCallStep,
    previousState: CustomToolUiState.ReadFile?,
  ): CustomToolUiState.ReadFile? {
    // Returning null also sets previousUiState to null, so the next read-file step resolves its
    // icon from scratch.
    val payload = step.payload as? ReadFilePayload ?: return null
    val absolutePath = payload.args.absolutePath
    val file = File(absolutePath)

    // For example, a running step and then a done step for /a/B.kt resolve the icon only once. A
    // null icon from the earlier step is reused as well, not retried.
    val fileIcon =
      if (previousState != null && canReuseIconFor(previousState, absolutePath)) {
        previousState.fileIcon
      } else if (absolutePath.endsWith("SKILL.md")) {
        KeyedIcon(SmlIconsCompose.skills)
      } else {
        resolveFileIcon(absolutePath)
      }

    // An error counts only once the status is final, so an erroring step that is still running
    // keeps the running title.
    val failed = step.status.isFinalState && step.response.executionStatus.isError

    val title =
      when {
        // A null or blank response message falls back to the generic failed text.
        failed ->
          step.response.message?.takeIf { it.isNotBlank() }
            ?: SmlBundle.message("sml.studiobot.timeline.agent.tool.readFile.verb.failed")

        // Final states other than DONE that did not fail reach the else branch and show the
        // running title.
        step.status == StepStatus.DONE -> {
          if (absolutePath.endsWith("SKILL.md")) {
            SmlBundle.message("sml.studiobot.timeline.agent.tool.readFile.skill.verb")
          } else {
            SmlBundle.message("sml.studiobot.timeline.agent.tool.readFile.verb")
          }
        }

        else -> {
          if (absolutePath.endsWith("SKILL.md")) {
            SmlBundle.message("sml.studiobot.timeline.agent.tool.readFile.skill.running")
          } else {
            SmlBundle.message("sml.studiobot.timeline.agent.tool.readFile.running")
          }
        }
      }

    return CustomToolUiState.ReadFile(
      title = title,
      status = step.status,
      failed = failed,
      absolutePath = absolutePath,
      displayName = payload.displayName ?: file.name,
      fileIcon = fileIcon,
      startLine = payload.args.startLine,
      endLine = payload.args.endLine,
      fileWithLineNumbers = payload.blob?.let { file },
    )
  }

  /**
   * This prefers the PSI file's icon, read inside a read action. It falls back to the name-based
   * icon when there is no virtual file, no PSI file, or an icon that cannot be converted.
   */
  private suspend fun resolveFileIcon(absolutePath: String): KeyedIcon? {
    findVirtualFile(absolutePath)?.let { virtualFile ->
      readAction {
          PsiManager.getInstance(project)
            .findFile(virtualFile)
            ?.getIcon(0)
            ?.toKeyedIconOrNull(ReadFilePayloadPresenterImpl::class.java)
        }
        ?.let {
          // let is inline, so this return leaves resolveFileIcon directly.
          return it
        }
    }

    return resolveFileIconByName(absolutePath, isDirectory = false)
      ?.toKeyedIconOrNull(ReadFilePayloadPresenterImpl::class.java)
  }

  /**
   * Paths are compared as exact strings, so two spellings of the same file do not count as a
   * match.
   */
  private fun canReuseIconFor(previousState: CustomToolUiState.ReadFile, absolutePath: String): Boolean {
    return previousState.absolutePath == absolutePath
  }
}
