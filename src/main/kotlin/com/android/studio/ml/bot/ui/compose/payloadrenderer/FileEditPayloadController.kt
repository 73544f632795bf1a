/*
 * Backs the card of a file-edit tool call. The implementation takes the first file the call's
 * payload lists and derives the card's title, icon and virtual file from it. It navigates to that
 * file, opens it for review, or shows a given before and after text as a diff. Opening in the
 * editor first tries the project's changes review and falls back to plain navigation only when no
 * conversation has changes to review in that file.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.tools.idea.studiobot.ToolFileInfo
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.controller.actions.NavigateToTargetAction
import com.google.studiobot.ui.api.PayloadController
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** What a file edit's card reads and does: the call's step, its file, and opening the file or the edit's diff. */
interface FileEditPayloadController : PayloadController {
  val step: ToolCallStep
  val fileInfoFlow: StateFlow<ToolFileInfo?>

  /** Opens the edited file at [line] (from 1). */
  fun navigateToPath(line: Int)

  /** Opens the file at [path] at [line] (from 1). */
  fun navigateToPath(path: String, line: Int)

  /** Shows the edit of [file] from [before] to [after] in a diff viewer. */
  fun openInDiffView(file: VirtualFile, before: String, after: String)

  /** Opens the edited file in the editor with the agent's changes of it to review, else at its first edited line. */
  fun openInEditor()
}

internal class FileEditPayloadControllerImpl(
  private val project: Project,
  override val step: ToolCallStep,
  payload: ToolCallPayload<*>,
) : FileEditPayloadController {
  /**
   * Only the payload's first file is used; when it lists none this is null and every action does
   * nothing.
   */
  private val item = getMultiFileDisplayItems(payload).firstOrNull()

  /**
   * Built once, when the controller is made, and never updated. The title prefers an artifact
   * title over the file name, and the lookup refreshes so that a newly written file can be found.
   */
  override val fileInfoFlow: StateFlow<ToolFileInfo?> =
    MutableStateFlow(item?.let { ToolFileInfo(getArtifactTitleOrNull(it.absolutePath) ?: it.displayFileName, it.icon, findVirtualFile(it.absolutePath, refresh = true)) })

  override fun navigateToPath(line: Int) {
    item?.let { navigateToPath(it.absolutePath, line) }
  }

  override fun navigateToPath(path: String, line: Int) = NavigateToTargetAction.navigate(project, path, line)

  override fun openInEditor() {
    val item = item ?: return
    // The path is made system-independent before reviewFile compares it with the changed files'
    // paths.
    val path = FileUtil.toSystemIndependentName(item.absolutePath)
    // reviewFile returns false when no conversation has a modified change of this file, and only
    // then does the file open at its first edited line.
    if (!AgentChangesDrawerState.getInstance(project).reviewFile(path)) navigateToPath(path, item.firstEditLine)
  }

  override fun openInDiffView(file: VirtualFile, before: String, after: String) {
    val contents = DiffContentFactory.getInstance()
    // The two texts are shown as plain contents titled Before and After.
    DiffManager.getInstance().showDiff(project, SimpleDiffRequest(file.name, contents.create(before), contents.create(after), "Before", "After"))
  }
}

/** A file of an edit's card: where it is, how it is named, its icon and the lines the edit removed and added. */
internal class MultiFileDisplayItem(
  val path: String,
  val fileName: String,
  val icon: KnownIcon?,
  val diffMinus: Int? = null,
  val diffPlus: Int? = null,
  val isDeletion: Boolean,
  /** The first changed line, from 1; -1 when unknown. */
  val firstEditLine: Int = -1,
) {
  /**
   * Read-only aliases of the constructor's values, under the names the card reads.
   */
  val absolutePath: String get() = path
  val displayFileName: String get() = fileName
  val minus: Int? get() = diffMinus
  val plus: Int? get() = diffPlus
}

/** An argument name as a card shows it: "namePattern" reads "Name pattern". */
internal fun String.toDisplayName(): String =
  replace(Regex("([a-z0-9])([A-Z])"), "$1 $2").lowercase().replaceFirstChar { it.uppercase() }
