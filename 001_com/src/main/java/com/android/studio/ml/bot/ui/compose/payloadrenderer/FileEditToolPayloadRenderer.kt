/*
 * Renders the timeline entry for agent tool calls that edit, create, delete or move files. Render
 * picks one of four layouts from the step status, the error state and the payload shape. Each
 * layout reads the step, the resolved file info and the navigation and diff actions from the
 * controller. Titles come from getStatusText, file rows from getMultiFileDisplayItems, and diff
 * previews from MarkdownDiff, which wraps the diff or the new file text in a fenced code block
 * drawn by a custom block renderer. The collapsed state is saved per step id, so each step keeps
 * its own expanded or collapsed view.
 */
package com.android.studio.ml.bot.ui.compose.payloadrenderer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.layout.onSizeChanged

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.modifiers.verticalScrollScrim
import com.android.studio.ml.bot.ui.compose.style.rememberToolLinkStyle
import com.android.studio.ml.bot.ui.compose.timeline.messages.DiffHorizontalScrollbar
import com.android.studio.ml.bot.ui.compose.timeline.messages.ExpandableWarningsList
import com.android.studio.ml.bot.ui.compose.timeline.messages.SimpleToolCallUi
import com.android.studio.ml.bot.ui.compose.timeline.messages.ToolCallContainer
import com.google.aiplugin.agents.toIcon
import com.google.aiplugin.agents.tools.UserApprovalProvider
import com.google.aiplugin.agents.tools.analyze.CriticIssueSummaryUtils
import com.google.aiplugin.agents.tools.shell.RunShellCommandResult
import com.google.aiplugin.agents.tools.write.DeleteFileToolPayload
import com.google.aiplugin.agents.tools.write.MoveFileToolPayload
import com.google.studiobot.agentsdk.tools.FileEditToolPayload
import com.google.studiobot.agentsdk.tools.MultiFileEditToolPayload
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project

import java.io.File

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.requiredWidthIn
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.android.studio.ml.bot.ui.compose.resolveFileIconByName
import com.android.studio.ml.bot.ui.compose.toKeyedIconOrNull
import com.android.studio.ml.bot.ui.compose.components.localProject
import com.android.studio.ml.bot.ui.compose.timeline.messages.CustomDiffBlockRenderer
import com.android.tools.adtui.compose.markdownFactory
import com.android.tools.idea.studiobot.ToolFileInfo
import com.google.aiplugin.agents.planning.editor.MarkdownArtifactFileExtension
import com.google.studiobot.agentsdk.conversations.planning.Artifact
import com.google.studiobot.agentsdk.conversations.planning.convertArtifactToTitle
import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.data.fromExtension
import com.google.studiobot.datamodel.data.markdownLanguageName
import com.intellij.util.IconUtil
import org.jetbrains.jewel.markdown.MarkdownBlock

/**
 * Works with a FileEditPayloadController, which supplies the step, a flow of resolved file info,
 * and the navigate, open-in-editor and open-diff actions that the composables below call.
 */
class FileEditToolPayloadRenderer : ToolPayloadRenderer<ToolCallPayload<*>, FileEditPayloadController> {
  /**
   * Accepts only single-file and multi-file edit payloads; any other payload is left for other
   * renderers to claim.
   */
  override fun canRender(payload: ToolCallPayload<*>): Boolean =
    payload is FileEditToolPayload<*> || payload is MultiFileEditToolPayload

  /**
   * Builds a FileEditPayloadControllerImpl from the project, the step and the payload.
   */
  @Suppress("UNCHECKED_CAST")
  @Deprecated("Use createPresenter() and centralized CustomToolUiState rendering instead.")
  override fun createController(
    project: Project,
    stepId: String,
    step: ToolCallStep,
    payload: ToolCallPayload<*>,
  ): FileEditPayloadController = FileEditPayloadControllerImpl(project, step, payload)

  @Composable
  @Deprecated("Use presenter-backed centralized rendering in agent-ui instead.")
  override fun Render(payload: ToolCallPayload<*>, controller: FileEditPayloadController) {
    val step = controller.step
    val singleEditPayload = payload as? FileEditToolPayload<*>
    // Falls back to the first file of a multi-file payload, so a multi-file edit whose first file
    // has a diff also counts as having one.
    val singleDiffInfo = singleEditPayload?.diffInfo ?: (payload as? MultiFileEditToolPayload)?.fileEdits?.firstOrNull()?.diffInfo
    // While the step is still running and has no diff, nothing is drawn. Multi-file payloads skip
    // this check because their file list can be shown before any diff exists.
    if (singleDiffInfo == null && !step.status.isFinalState && payload !is MultiFileEditToolPayload) {
      // Nothing to show until a diff is available or the step has finished.
      return
    }
    // A finished step is an error when the execution status says so or when the response message
    // parses as a shell error. A user rejection is left out so that it shows the normal layout
    // with the rejection message as its title.
    val isError =
      remember(step.status, step.response.executionStatus, step.response.message) {
        step.status.isFinalState &&
          (step.response.executionStatus.isError || RunShellCommandResult.isError(step.response.message)) &&
            // If the user rejected the proposal, this isn't considered an error
            step.response.executionStatus != ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL
      }
    // Remembered by payload, step and error flag, so the title is only rebuilt when one of them
    // changes.
    val statusText =
      remember(payload, step, isError) {
        getStatusText(payload, step, isError)
      }
    // Keyed by step id and saveable, so each step starts collapsed and keeps its toggled state
    // through recomposition.
    var isCollapsed by rememberSaveable(step.id) { mutableStateOf(true) }

    // The branch order sets precedence. An error beats the multi-file list, the list beats the
    // diff preview, and the single-line row is the fallback.
    if (isError) {
      EditFileErrorToolCall(
        payload = payload,
        controller = controller,
        title = statusText,
        collapsed = isCollapsed,
        onCollapsedChange = { isCollapsed = it },
      )
    } else if (payload is MultiFileEditToolPayload) {
      MultiFileEditToolCall(payload, controller, statusText)
    } else if (singleDiffInfo != null) {
      // The cast holds here: the payload is not multi-file, so a non-null singleDiffInfo can only
      // have come from the FileEditToolPayload cast above.
      EditFileWithDiffPreviewToolCall(
        payload = payload as FileEditToolPayload<*>,
        controller = controller,
        title = statusText,
        collapsed = isCollapsed,
        onCollapsedChange = { isCollapsed = it },
      )
    } else {
      // Reached for a finished, non-error step that has no diff info, for example a payload whose
      // diff was never computed.
      EditFileSingleLineToolCall(payload, controller, statusText)
    }
  }

  /**
   * Collapsible error entry. The header shows the error icon, the title and the file, and the body
   * shows the extracted error message as Markdown.
   */
  @Composable
  private fun EditFileErrorToolCall(
    payload: ToolCallPayload<*>,
    controller: FileEditPayloadController,
    title: String,
    collapsed: Boolean,
    onCollapsedChange: (Boolean) -> Unit,
  ) {
    val step = controller.step
    val singleEditPayload = payload as? FileEditToolPayload<*>
    // Collecting the controller's flow recomposes this entry when the resolved file info arrives,
    // replacing the fallback name and adding the icon.
    val fileInfo by controller.fileInfoFlow.collectAsState()
    // Remembered per payload because building display items looks up virtual files and computes
    // icons.
    val firstDisplayItem = remember(payload) { getMultiFileDisplayItems(payload).firstOrNull() }
    // Name precedence: resolved display name, then the first display item, then the payload's own
    // display name, then the path's last segment, and finally an empty string.
    val displayFileName =
      fileInfo?.displayName
        ?: firstDisplayItem?.displayFileName
        ?: singleEditPayload?.displayFileName
        ?: singleEditPayload?.absolutePath?.let { File(it).name }
        ?: ""
    // Re-extracted only when the response message changes; the execution status name is passed
    // along with the message.
    val errorMessage = remember(step.response.message) {
      RunShellCommandResult.extractErrorMessage(step.response.message, step.response.executionStatus.name)
    }

    SimpleToolCallUi(
      iconAndTitle = {
        ToolIconAndTitle(
          keyedIcon = KeyedIcon(AllIconsKeys.General.Error),
          title = title,
          collapsed = it,
        )
      },
      collapsed = collapsed,
      onCollapsedChange = onCollapsedChange,
      secondaryText = {
        DisableSelection {
          HeaderFileInfo(
            displayFileName = displayFileName,
            fileIcon = fileInfo?.icon,
            minus = singleEditPayload?.diffInfo?.minus,
            plus = singleEditPayload?.diffInfo?.plus,
            isDeletion = singleEditPayload?.isDeletion == true,
            onNavigate = {
              if (firstDisplayItem != null) {
                controller.navigateToPath(firstDisplayItem.absolutePath, firstDisplayItem.firstEditLine)
              } else if (singleEditPayload != null) {
                controller.navigateToPath(singleEditPayload.firstEditLine)
              }
            },
          )
        }
      },
    ) {
      Markdown(
        errorMessage,
        Modifier.padding(8.dp).fillMaxWidth(),
      )
    }
  }

  /**
   * Compact one-row entry with no expandable body, used when there is no diff to preview.
   */
  @Composable
  private fun EditFileSingleLineToolCall(
    payload: ToolCallPayload<*>,
    controller: FileEditPayloadController,
    title: String,
  ) {
    val step = controller.step
    val singleEditPayload = payload as? FileEditToolPayload<*>
    val resolvedInfo by controller.fileInfoFlow.collectAsState()
    val fileName = resolvedInfo?.displayName
      ?: singleEditPayload?.displayFileName
      ?: singleEditPayload?.absolutePath?.let { File(it).name }
      ?: ""
    // This check only sets the icon; it does not look at shell-error messages or exclude
    // rejections.
    val isError = step.status.isFinalState && step.response.executionStatus.isError
    // The error icon wins. Otherwise the payload's own icon is used, with the generic edit icon as
    // the last fallback.
    val toolIcon =
      if (isError) KeyedIcon(AllIconsKeys.General.Error)
      else payload.icon?.toIcon()?.icon ?: KeyedIcon(AllIconsKeys.Actions.Edit)

    ToolCallContainer(modifier = Modifier.fillMaxWidth()) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        ToolIconAndTitle(
          keyedIcon = toolIcon,
          title = title,
          collapsed = true,
        )
        DisableSelection {
          // weight(1f) gives the file info whatever width the title leaves in the row.
          HeaderFileInfo(
            modifier = Modifier.weight(1f),
            displayFileName = fileName,
            fileIcon = resolvedInfo?.icon,
            minus = singleEditPayload?.diffInfo?.minus,
            plus = singleEditPayload?.diffInfo?.plus,
            isDeletion = singleEditPayload?.isDeletion == true,
            onNavigate = {
              singleEditPayload?.let { controller.navigateToPath(it.firstEditLine) }
            },
          )
        }
      }
    }
  }

  /**
   * Collapsible entry whose body is a scrollable diff preview, followed by any critic findings.
   */
  @Composable
  private fun EditFileWithDiffPreviewToolCall(
    payload: FileEditToolPayload<*>,
    controller: FileEditPayloadController,
    title: String,
    collapsed: Boolean,
    onCollapsedChange: (Boolean) -> Unit,
  ) {
    // Draws nothing without diff info; Render only calls this when a diff exists.
    val diffInfo = payload.diffInfo ?: return
    val resolvedInfo by controller.fileInfoFlow.collectAsState()
    // No empty-string fallback is needed because absolutePath is always present on this payload.
    val displayFileName =
      resolvedInfo?.displayName
        ?: payload.displayFileName
        ?: File(payload.absolutePath).name
    val toolIcon = payload.icon?.toIcon()?.icon ?: KeyedIcon(AllIconsKeys.Actions.Edit)
    Column(
      verticalArrangement = Arrangement.spacedBy(4.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      SimpleToolCallUi(
        iconAndTitle = {
          ToolIconAndTitle(
            keyedIcon = toolIcon,
            title = title,
            collapsed = it,
          )
        },
        collapsed = collapsed,
        onCollapsedChange = onCollapsedChange,
        secondaryText = {
          DisableSelection {
            HeaderFileInfo(
              displayFileName = displayFileName,
              fileIcon = resolvedInfo?.icon,
              minus = payload.diffInfo?.minus,
              plus = payload.diffInfo?.plus,
              isDeletion = payload.isDeletion == true,
              onNavigate = { controller.navigateToPath(payload.firstEditLine) },
              onOpenDiffView = {
                val vFile = resolvedInfo?.virtualFile
                val before = diffInfo.before
                val after = diffInfo.after
                if (vFile != null && before != null && after != null) {
                  controller.openInDiffView(vFile, before, after)
                }
              },
            )
            Spacer(modifier = Modifier.width(8.dp))
            ActionButton(onClick = controller::openInEditor, modifier = Modifier.height(20.dp)) { openInEditorText() }
          }
        },
      ) {
        // Vertical and horizontal scrolling use separate states. The adapter ties the vertical one
        // to the scrim modifier so the fade follows the scroll position.
        val scrollState = rememberScrollState()
        val horizontalScrollState = rememberScrollState()
        val scrollbarAdapter = rememberScrollbarAdapter(scrollState)
        // Holds the viewport width in pixels, updated on each layout and 0 before the first one.
        // It is passed to MarkdownDiff as state so the content can be made at least as wide as the
        // viewport.
        val containerWidthPx = remember { mutableIntStateOf(0) }
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
          // onSizeChanged sits before the scroll modifiers, so it reports the viewport size
          // (capped at 400dp tall) rather than the full size of the scrolled content.
          Box(
            modifier = Modifier
              .fillMaxWidth()
              .heightIn(max = 400.dp)
              .onSizeChanged { containerWidthPx.intValue = it.width }
              .verticalScrollScrim(
                scrollbarAdapter,
                StudioBotComposeUi.Timeline.History.Message.BotResponse.background,
              )
              .verticalScroll(scrollState)
              .horizontalScroll(horizontalScrollState)
              .testTag("FileEditDiffViewport"),
            contentAlignment = Alignment.TopStart,
          ) {
            MarkdownDiff(
              diffString = diffInfo.diffString ?: "",
              newText = diffInfo.after,
              isNewFile = payload.isNewFile,
              fileInfo = resolvedInfo,
              parentWidthPx = containerWidthPx,
              filePath = payload.absolutePath,
            )
          }
          // Placed as a sibling in the outer Box so the scrollbar overlays the bottom of the
          // viewport instead of scrolling with the content.
          DiffHorizontalScrollbar(
            horizontalScrollState = horizontalScrollState,
            modifier = Modifier.testTag("FileEditDiffHorizontalScrollbar"),
          )
        }
      }

      // The findings list appears only when at least one of the introduced, fixed or still-present
      // lists is non-empty.
      val criticResult = payload.criticResult
      if (criticResult != null && (criticResult.introduced.isNotEmpty() || criticResult.fixed.isNotEmpty() || criticResult.stillPresent.isNotEmpty())) {
        // A summary supplied with the result wins. Otherwise the header text is computed from the
        // three lists as if the edit had been auto-approved.
        val summaryText = criticResult.summaryText ?: CriticIssueSummaryUtils.getHeaderText(
          criticResult.introduced,
          criticResult.fixed,
          criticResult.stillPresent,
          UserApprovalProvider.ApprovalStatus.AutoApproved,
        )
        ExpandableWarningsList(
          summaryText = summaryText,
          introduced = criticResult.introduced,
          fixed = criticResult.fixed,
          stillPresent = criticResult.stillPresent,
        )
      }
    }
  }

  /**
   * One file row: an optional icon, a link that navigates to the file, and a diff count. The count
   * is a button that opens the diff, except for deletions.
   */
  @Composable
  private fun HeaderFileInfo(
    modifier: Modifier = Modifier,
    displayFileName: String,
    fileIcon: KnownIcon?,
    minus: Int?,
    plus: Int?,
    isDeletion: Boolean = false,
    onNavigate: () -> Unit,
    onOpenDiffView: () -> Unit = {},
  ) {
    Row(
      modifier = modifier,
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start,
    ) {
      // The icon and its 4dp gap appear only when an icon was resolved, so unresolved files start
      // directly with the link.
      fileIcon?.let {
        KnownIcon(it, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(4.dp))
      }
      val linkStyle by rememberToolLinkStyle()
      // The 20dp minimum keeps the link clickable when the row is squeezed by long neighbours.
      Link(
        text = displayFileName,
        onClick = onNavigate,
        modifier = Modifier.widthIn(min = 20.dp),
        textStyle = JewelTheme.typography.medium,
        style = linkStyle,
      )
      // Counts show only when both numbers are known. A deletion shows plain text because it has
      // no diff to open, and other rows wrap the text in a button whose default action does
      // nothing.
      if (minus != null && plus != null) {
        Spacer(modifier = Modifier.width(5.dp))
        if (isDeletion) {
          Text(
            text = buildDiffSummaryAnnotatedString(minus, plus),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = JewelTheme.typography.medium,
          )
        } else {
          ActionButton(
            onClick = onOpenDiffView,
            tooltip = { Text("Open diff") },
            modifier =
              @Suppress("DEPRECATION")
              Modifier.height(
                20.dp
              ),
          ) {
            Text(
              text = buildDiffSummaryAnnotatedString(minus, plus),
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
              style = JewelTheme.typography.medium,
            )
          }
        }
      }
    }
  }

  /**
   * Entry that lists several files under one title, each row linking to its own file.
   */
  @Composable
  private fun MultiFileEditToolCall(
    payload: ToolCallPayload<*>,
    controller: FileEditPayloadController,
    title: String,
  ) {
    val step = controller.step
    val isError = step.status.isFinalState && step.response.executionStatus.isError
    val toolIcon =
      if (isError) KeyedIcon(AllIconsKeys.General.Error)
      else payload.icon?.toIcon()?.icon ?: KeyedIcon(AllIconsKeys.Actions.Edit)
    val items = remember(payload) { getMultiFileDisplayItems(payload) }
    // Shows at most five rows. remainingCount is negative for shorter lists, which the check below
    // hides: 7 items give five rows plus "+ 2 more files", and 3 items give -2 and no trailer.
    val maxCollapsedItems = 5
    val displayedItems = items.take(maxCollapsedItems)
    val remainingCount = items.size - maxCollapsedItems

    ToolCallContainer(modifier = Modifier.fillMaxWidth()) {
      Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
      ) {
        Row(
          modifier = Modifier.fillMaxWidth(),
          verticalAlignment = Alignment.Top,
          horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          ToolIconAndTitle(
            keyedIcon = toolIcon,
            title = title,
            collapsed = true,
          )
        }
        // The 24dp start padding indents the file rows under the title, past the icon.
        Column(
          modifier = Modifier.padding(start = 24.dp).fillMaxWidth(),
          verticalArrangement = Arrangement.spacedBy(2.dp),
          horizontalAlignment = Alignment.Start,
        ) {
          DisableSelection {
            displayedItems.forEach { item ->
              HeaderFileInfo(
                displayFileName = item.displayFileName,
                fileIcon = item.icon,
                minus = item.minus,
                plus = item.plus,
                isDeletion = item.isDeletion,
                onNavigate = {
                  controller.navigateToPath(item.absolutePath, item.firstEditLine)
                },
              )
            }
            if (remainingCount > 0) {
              Text(
                text = "+ $remainingCount more files",
                modifier = Modifier.padding(top = 2.dp),
                color = JewelTheme.globalColors.text.disabled,
                style = JewelTheme.typography.medium,
              )
            }
          }
        }
      }
    }
  }

  /**
   * Chooses the entry title. A rejection is checked first, then errors, then the step status, and
   * any remaining status falls through to past-tense wording. Because rejection comes first, the
   * default isError, which does not exclude rejections, gives the same result as the caller's
   * value.
   */
  private fun getStatusText(
    payload: ToolCallPayload<*>,
    step: ToolCallStep,
    isError: Boolean =
      step.status.isFinalState &&
        (step.response.executionStatus.isError || RunShellCommandResult.isError(step.response.message)),
  ): String {
    val response = step.response
    val singleEditPayload = payload as? FileEditToolPayload<*>
    val isNewFile = singleEditPayload?.isNewFile == true
    // Delete payloads count as deletions even though they are not single-edit payloads.
    val isDeletion = singleEditPayload?.isDeletion == true || payload is DeleteFileToolPayload
    // The file count chooses between plural wording with the count and single-file wording.
    val fileCount = getMultiFileItemCount(payload)
    return when {
      // A rejection shows the response message when one exists, such as the user's reason, and the
      // generic edit error title otherwise.
      response.executionStatus == ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL -> {
        response.message
          ?: SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.error.title")
      }
      isError -> {
        // Delete and move payloads get their own failure wording; every other payload gets the
        // generic edit error title.
        when (payload) {
          is DeleteFileToolPayload -> "Tried to delete"
          is MoveFileToolPayload -> "Tried to move"
          else -> SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.error.title")
        }
      }
      step.status == StepStatus.PREPARING -> {
        SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.initializing")
      }
      // Proposal titles end with a colon because the file list or diff follows. For example, a
      // move payload with 3 source paths gives "Proposed moving 3 files:".
      step.status == StepStatus.WAITING_FOR_USER -> {
        when {
          fileCount > 1 -> {
            when {
              isDeletion -> "Proposed deleting $fileCount files:"
              payload is MoveFileToolPayload -> "Proposed moving $fileCount files:"
              else -> "Proposed changing $fileCount files:"
            }
          }
          isDeletion -> SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.proposeDelete")
          payload is MoveFileToolPayload ->"Proposed moving:"
          isNewFile -> {
            SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.proposeCreate")
          }
          else -> {
            SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.proposeEdit")
          }
        }
      }
      // Present-tense titles while running, such as "Editing 4 files…" for a multi-file edit of
      // four files.
      step.status == StepStatus.RUNNING -> {
        when {
          fileCount > 1 -> {
            when {
              isDeletion -> "Deleting $fileCount files…"
              payload is MoveFileToolPayload -> "Moving $fileCount files…"
              else -> "Editing $fileCount files…"
            }
          }
          isDeletion -> "Deleting"
          payload is MoveFileToolPayload -> "Moving"
          isNewFile -> "Creating"
          else -> "Editing"
        }
      }
      else -> {
        // Completed and any other statuses use past tense; isNewFile can only be true for a
        // single-edit payload.
        when {
          fileCount > 1 -> {
            when {
              isDeletion -> "Deleted $fileCount files"
              payload is MoveFileToolPayload -> "Moved $fileCount files"
              else -> "Edited $fileCount files"
            }
          }
          isDeletion -> SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.deleted")
          payload is MoveFileToolPayload -> "Moved"
          isNewFile -> {
            SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.created")
          }
          else -> {
            SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diffComputed.edited")
          }
        }
      }
    }
  }
}

/** Helper to get the file item count of a [ToolCallPayload] that represents a file edit. */
internal fun getMultiFileItemCount(payload: ToolCallPayload<*>): Int =
  when (payload) {
    is DeleteFileToolPayload -> payload.fileEdits.size.takeIf { it > 0 } ?: payload.args.absolutePaths.size
    is MoveFileToolPayload -> payload.args.sourcePaths.size
    is MultiFileEditToolPayload -> payload.fileEdits.size
    else -> 1
  }

/** Helper to get the file icon for a given [path]. */
private fun getFileIcon(path: String): KnownIcon? {
  // Artifact files get the documentation icon without any file lookup.
  if (isArtifact(path)) return KeyedIcon(AllIconsKeys.Toolwindows.Documentation)
  val fileName = File(path).name

  val virtualFile = findVirtualFile(path)
  // When the file exists as a virtual file, its icon is computed with flags 0 and no project,
  // falling back to a lookup by name when that gives nothing or no virtual file is found.
  val fileIcon =
    if (virtualFile != null) IconUtil.computeFileIcon(virtualFile, 0, null) ?: resolveFileIconByName(fileName)
    else resolveFileIconByName(fileName)

  // Converted to a keyed icon using this renderer's class; the result is null when no icon was
  // found or it cannot be converted.
  return fileIcon?.toKeyedIconOrNull(FileEditToolPayloadRenderer::class.java)
}

/** Helper to return a list of [MultiFileDisplayItem] for a given [payload]. */
internal fun getMultiFileDisplayItems(payload: ToolCallPayload<*>): List<MultiFileDisplayItem> =
  when (payload) {
    is DeleteFileToolPayload -> {
      // Delete payloads use the per-file results once they exist. Before that, rows come from the
      // requested paths, with no counts or line.
      if (payload.fileEdits.isNotEmpty()) {
        payload.fileEdits.map { result ->
          MultiFileDisplayItem(
            path = result.absolutePath,
            fileName = result.displayFileName ?: File(result.absolutePath).name,
            icon = getFileIcon(result.absolutePath),
            diffMinus = result.diffInfo?.minus,
            diffPlus = result.diffInfo?.plus,
            isDeletion = true,
            firstEditLine = result.firstEditLine,
          )
        }
      } else payload.args.absolutePaths.map { path ->
        MultiFileDisplayItem(
          path = path,
          fileName = File(path).name,
          icon = getFileIcon(path),
          isDeletion = true,
        )
      }
    }
    is MoveFileToolPayload -> {
      if (payload.fileEdits.isNotEmpty()) {
        // For moves, fileEdits holds a pair per source path: the delete result at 2·index and the
        // create result at 2·index+1. getOrNull tolerates a shorter list, leaving either side
        // null.
        payload.args.sourcePaths.mapIndexed { index, path ->
          val fileName = File(path).name
          val deleteResult = payload.fileEdits.getOrNull(2 * index)
          val createResult = payload.fileEdits.getOrNull(2 * index + 1)

          // A destination is recorded only when the create result's path differs from the source
          // path.
          val newFile = createResult?.takeIf { it.absolutePath != path }?.let { File(it.absolutePath) }
          val newFileName = newFile?.let { createResult?.displayFileName ?: it.name }
          // A rename shows "A.kt → B.kt". When only the folder changes, the new parent folder is
          // named, as in "A.kt → util/A.kt". Without a parent, only the name shows.
          val displayFileName = if (newFile != null) {
            if (fileName != newFileName) "$fileName → $newFileName"
            else newFile.parentFile?.name?.let { "$fileName → $it/$fileName" } ?: fileName
          } else fileName

          // Missing counts default to 0 here only so the comparison below can run.
          val deleteMinus = deleteResult?.diffInfo?.minus ?: 0
          val createPlus = createResult?.diffInfo?.plus ?: 0
          val createMinus = createResult?.diffInfo?.minus ?: 0
          // A move with unchanged content removes as many lines as it adds and removes none at the
          // destination: -40 and +40/-0 gives no counts, while +42/-2 at the destination shows -2
          // +42. Without a create diff both values are null and no counts show.
          val (finalMinus, finalPlus) = if (deleteMinus == createPlus && createMinus == 0) {
            // A plain move with unchanged content: no diff numbers are shown.
            null to null
          } else {
            // Show the create-related plus/minus info instead.
            createResult?.diffInfo?.minus to createResult?.diffInfo?.plus
          }

          // Path and icon point at the destination when known. The line prefers the create result,
          // then the delete result, and is -1 when neither has one.
          MultiFileDisplayItem(
            path = createResult?.absolutePath ?: path,
            fileName = displayFileName,
            icon = getFileIcon(createResult?.absolutePath ?: path),
            diffMinus = finalMinus,
            diffPlus = finalPlus,
            isDeletion = false,
            firstEditLine =
              createResult?.firstEditLine ?: deleteResult?.firstEditLine ?: -1,
          )
        }
      } else payload.args.sourcePaths.map { path ->
        MultiFileDisplayItem(
          path = path,
          fileName = File(path).name,
          icon = getFileIcon(path),
          isDeletion = false,
        )
      }
    }
    is MultiFileEditToolPayload -> payload.fileEdits.map { result ->
      MultiFileDisplayItem(
        path = result.absolutePath,
        fileName = result.displayFileName ?: File(result.absolutePath).name,
        icon = getFileIcon(result.absolutePath),
        diffMinus = result.diffInfo?.minus,
        diffPlus = result.diffInfo?.plus,
        isDeletion = result.isDeletion == true,
        firstEditLine = result.firstEditLine,
      )
    }
    is FileEditToolPayload -> {
      // A single edit becomes a one-item list so callers can treat every payload the same way.
      val file = File(payload.absolutePath)
      listOf(
        MultiFileDisplayItem(
          path = payload.absolutePath,
          fileName = payload.displayFileName ?: file.name,
          icon = getFileIcon(payload.absolutePath),
          diffMinus = payload.diffInfo?.minus,
          diffPlus = payload.diffInfo?.plus,
          isDeletion = payload.isDeletion == true,
          firstEditLine = payload.firstEditLine,
        )
      )
    }
    else -> emptyList()
  }

/** Whether the path indicates it's an artifact. */
internal fun isArtifact(path: String): Boolean =
  path.endsWith(MarkdownArtifactFileExtension.dotExtension)

/** Helper to get the artifact title for a given [path], or null if not an artifact file. */
internal fun getArtifactTitleOrNull(path: String): String? =
  Artifact.entries.firstOrNull { path.endsWith(it.fileName) }?.title
    ?: if (isArtifact(path)) convertArtifactToTitle(File(path).name) else null

/**
 * Only non-zero counts appear, joined by a space when both do: (3, 0) gives "-3", (2, 5) gives "-2
 * +5", and (0, 0) gives an empty string.
 */
@Composable
fun buildDiffSummaryAnnotatedString(minus: Int, plus: Int): AnnotatedString = buildAnnotatedString {
  if (minus > 0) {
    withStyle(
      SpanStyle(
        StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffMinus,
        fontWeight = FontWeight.SemiBold,
      )
    ) {
      append("-$minus")
    }
  }
  if (minus > 0 && plus > 0) {
    append(" ")
  }
  if (plus > 0) {
    withStyle(
      SpanStyle(
        StudioBotComposeUi.Timeline.History.Message.BotResponse.Tool.diffPlus,
        fontWeight = FontWeight.SemiBold,
      )
    ) {
      append("+$plus")
    }
  }
}

/**
 * A custom Jewel [Markdown] composable for rendering code diffs or new code blocks.
 */
@Composable
fun MarkdownDiff(
  diffString: String,
  newText: String?,
  isNewFile: Boolean?,
  fileInfo: ToolFileInfo?,
  parentWidthPx: State<Int>,
  modifier: Modifier = Modifier,
  /** Takes precedence over the path of [fileInfo] when set. */
  filePath: String? = null,
) {
  val markdownFactory = JewelTheme.markdownFactory
  val defaultTextStyle = JewelTheme.defaultTextStyle
  val editorTextStyle = JewelTheme.editorTextStyle
  val instanceUuid = JewelTheme.instanceUuid
  // Rebuilt only when the theme's factory, text styles or instance change. Code blocks use
  // undecorated styling with 16dp padding.
  val styling =
    remember(instanceUuid, markdownFactory, editorTextStyle, defaultTextStyle) {
      markdownFactory.createStyling(
        defaultTextStyle,
        editorTextStyle,
        code = markdownFactory.createUndecoratedCodeStyling(editorTextStyle, PaddingValues(16.dp)),
      )
    }

  // The block list always holds a diff-tagged block built from diffString, whatever the new-file
  // flag is.
  val codeBlock =
    remember(diffString) { MarkdownBlock.CodeBlock.FencedCodeBlock(diffString, "diff") }

  // For a new file with known text, the raw Markdown fences the full text, tagged with the
  // language from the virtual file's extension, or untagged when the MIME type is unknown.
  // Otherwise the diff string is fenced as diff.
  val markdownRaw =
    remember(isNewFile, diffString, newText, fileInfo) {
      if (isNewFile == true && newText != null) {
        val mimeType = fileInfo?.virtualFile?.extension?.let { MimeType.fromExtension(it) }
        val language = mimeType?.markdownLanguageName().orEmpty()
        """
        |```$language
        |$newText
        |```
        """.trimMargin()
      } else {
        // If it's not a new file, use diff syntax for styling.
        """
        |```diff
        |$diffString
        |```
        """.trimMargin()
      }
    }

  val project = localProject.current
  // An explicit path wins over the path of the resolved virtual file; both may be null.
  val effectiveFilePath = filePath ?: fileInfo?.virtualFile?.path

  // The width is passed as state rather than read here, so the renderer sees width changes without
  // being recreated.
  val renderer =
    remember(isNewFile, styling, project, effectiveFilePath, newText) {
      CustomDiffBlockRenderer(
        isNewFile ?: false,
        styling,
        parentWidthPx,
        project,
        effectiveFilePath,
        fileContent = newText,
      )
    }

  // The viewport width is the minimum width, so short diffs fill the viewport and long lines grow
  // the content, which the horizontal scroll then handles.
  Markdown(
    markdownBlocks = listOf(codeBlock),
    rawMarkdown = markdownRaw,
    modifier =
      modifier.requiredWidthIn(with(LocalDensity.current) { parentWidthPx.value.toDp() }),
    markdownStyling = styling,
    blockRenderer = renderer,
  )
}
