/*
 * Renders code-review suggestions as cards that can be expanded, selected for fixing, commented on
 * and given an edited fix prompt. OverviewSuggestionView reads the map of fix states from the view
 * model's fix controller and picks this suggestion's state. It passes that state to
 * BaseSuggestionCard, with a selection checkbox as the leading slot. BaseSuggestionCard keeps
 * per-suggestion expand, edit and comment flags and reads comment threads from the comment
 * controller. SuggestionFixPromptEditor reads and writes prompt overrides through the fix
 * controller, and SuggestionIcon ends the header with a status marker. The two state sets below
 * decide which of these controls the user may change.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.android.studio.ml.util.getCoroutineScope
import com.google.studiobot.ui.components.markdown.StudioBotMarkdownStyling
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAnchor
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.SuggestionModel
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.getNavigationLocation
import com.google.tools.aiplugin.editor.changereview.session.FixState

import kotlinx.coroutines.launch

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.extensions.LocalMarkdownProcessor
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Checkbox
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

/**
 * States in which the checkbox is drawn ticked. SENT_TO_AGENT is ticked here but is missing from
 * the selectable set, so a sent suggestion shows a ticked, disabled box.
 */
private val SUGGESTION_CHECKED_STATES = setOf(
  FixState.SELECTED,
  FixState.SENT_TO_AGENT,
)

/**
 * States in which the user may toggle the checkbox, open the prompt editor, type in it, reset it
 * or save it. Any state not listed, such as SENT_TO_AGENT, locks all of these controls.
 */
private val SUGGESTION_SELECTABLE_STATES = setOf(
  FixState.DEFAULT,
  FixState.SELECTED,
  FixState.FAILED,
)

/**
 * Composes a suggestion card with a checkbox that selects the suggestion's fix.
 */
@Composable
fun OverviewSuggestionView(
  element: SuggestionModel,
  viewModel: ChangeReviewViewModel,
) {
  // Collecting the whole map means any suggestion's state change recomposes every card that uses
  // it; the remember below narrows the result to this id.
  val mapMap by viewModel.fixController.suggestionFixStates.collectAsState()
  // A suggestion with no entry in the map counts as DEFAULT, so a suggestion that was never
  // touched shows unchecked and enabled.
  val suggestionFixState = remember(mapMap, element.id) {
    mapMap[element.id] ?: FixState.DEFAULT
  }

  BaseSuggestionCard(
    element = element,
    fixState = suggestionFixState,
    viewModel = viewModel,
    leadingContent = {
      val checked = SUGGESTION_CHECKED_STATES.contains(suggestionFixState)
      val isEnabled = SUGGESTION_SELECTABLE_STATES.contains(suggestionFixState)
      Checkbox(
        checked = checked,
        onCheckedChange = { newState ->
          if (newState) {
            // Ticking always writes SELECTED, whatever the prior state. A FAILED suggestion is
            // drawn unticked but is still enabled, so ticking it moves it straight to SELECTED.
            viewModel.fixController.updateFixState(element.id, FixState.SELECTED)
          } else {
            // Unticking writes DEFAULT rather than the state held before SELECTED, so a suggestion
            // that was FAILED and then ticked loses its FAILED marker.
            viewModel.fixController.updateFixState(element.id, FixState.DEFAULT)
          }
        },
        modifier = Modifier
          .padding(end = 8.dp)
          .testTag("SuggestionCheckbox_${element.summary}"),
        enabled = isEnabled
      )
    },
  )
}

/**
 * Shared card layout: a header row with optional leading and trailing slots that are empty by
 * default, followed by a body that shows only while expanded. fixState is used only to gate the
 * edit button and pick the status icon; comment threads come live from the view model.
 */
@Composable
private fun BaseSuggestionCard(
  element: SuggestionModel,
  fixState: FixState,
  viewModel: ChangeReviewViewModel,
  leadingContent: @Composable RowScope.() -> Unit = {},
  trailingAction: @Composable RowScope.() -> Unit = {},
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(vertical = 4.dp)
      .suggestionCardStyle(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // The flags are keyed by element.id, so a card slot reused for another suggestion starts
    // fresh: expanded, with no editor and no comment form open. Being saveable, the flags also
    // survive the state restoration that rememberSaveable supports.
    var isExpanded by rememberSaveable(element.id) { mutableStateOf(true) }
    var isEditingFixPrompt by rememberSaveable(element.id) { mutableStateOf(false) }
    var isAddingComment by rememberSaveable(element.id) { mutableStateOf(false) }

    val allCommentThreads by viewModel.commentController.commentThreads.collectAsState()
    // Only threads whose targetId equals the suggestion id appear in the bottom list. Threads on
    // description blocks use ids of the form "fix_<id>_block_<n>", so they are left out here and
    // are handed, unfiltered, to each block view instead.
    val threadsForSuggestion = remember(allCommentThreads, element.id) {
      allCommentThreads.filter { it.targetId == element.id }
    }

    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(8.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      leadingContent()

      Icon(
        key = if (isExpanded) AllIconsKeys.General.ChevronDown else AllIconsKeys.General.ChevronRight,
        contentDescription =
          if (isExpanded)
            ChangeReviewBundle.message("change.review.group.collapse")
          else
            ChangeReviewBundle.message("change.review.group.expand"),
        modifier = Modifier
          .padding(end = 8.dp)
          .size(16.dp)
          .clickable {
            // Collapsing also closes the prompt editor and the comment form. Expanding again
            // therefore shows only the description and the threads, and any unsaved prompt text is
            // dropped with the editor.
            isExpanded = !isExpanded
            if (!isExpanded) {
              isEditingFixPrompt = false
              isAddingComment = false
            }
          }
          .testTag("SuggestionChevron_${element.id}")
      )
      ImportanceBadge(element.importance)
      Spacer(modifier = Modifier.width(8.dp))
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.Top,
      ) {
        LinkifiedMarkdown(
          markdown = element.summary,
          fileChanges = viewModel.fileChanges
        )
        // The location summary is computed once per locations list. When it returns null, the
        // whole location line and its spacer are left out.
        val navLoc = remember(element.locations) {
          getNavigationLocation(element.locations)
        }
        if (navLoc != null) {
          Spacer(modifier = Modifier.height(2.dp))
          // The label is a link only when every location lies in a single file, because
          // navigateToFile takes one location. With several files it is plain info text that
          // cannot be clicked.
          if (navLoc.distinctFiles.size == 1) {
            Link(
              text = navLoc.label,
              onClick = {
                viewModel.fixController.navigateToFile(navLoc.navigationLocation)
              },
              textStyle = JewelTheme.typography.labelTextStyle.copy(fontSize = 11.sp),
              modifier = Modifier.testTag("SuggestionLocation_${element.id}")
            )
          } else {
            Text(
              text = navLoc.label,
              color = JewelTheme.globalColors.text.info,
              style = JewelTheme.typography.labelTextStyle.copy(fontSize = 11.sp),
              modifier = Modifier.testTag("SuggestionLocation_${element.id}")
            )
          }
        }
      }
      Spacer(modifier = Modifier.width(8.dp))
      val editTooltip = ChangeReviewBundle.message("change.review.suggestions.edit.tooltip")
      Tooltip(tooltip = {
        Text(editTooltip)
      }) {
        // The edit button both expands the card and toggles the editor. Its enabled flag follows
        // the selectable set, but an editor that is already open stays open if the state later
        // leaves that set; its fields then turn disabled.
        IconButton(
          onClick = {
            isExpanded = true
            isEditingFixPrompt = !isEditingFixPrompt
          },
          modifier = Modifier
            .size(24.dp)
            .testTag("EditFixPromptButton_${element.id}"),
          enabled = SUGGESTION_SELECTABLE_STATES.contains(fixState)
        ) {
          Icon(AllIconsKeys.Actions.Edit, contentDescription = editTooltip)
        }
      }
      Spacer(modifier = Modifier.width(8.dp))
      val addCommentTooltip = ChangeReviewBundle.message("change.review.comments.add.button")
      Tooltip(tooltip = {
        Text(addCommentTooltip)
      }) {
        // Unlike the edit button, adding a comment is not gated on the fix state, so sent
        // suggestions can still be commented on.
        IconButton(
          onClick = {
            isExpanded = true
            isAddingComment = !isAddingComment
          },
          modifier = Modifier
            .size(24.dp)
            .testTag("AddCommentButton_${element.id}"),
        ) {
          Icon(AllIconsKeys.General.Add, contentDescription = addCommentTooltip)
        }
      }
      Spacer(modifier = Modifier.width(8.dp))
      trailingAction()
      Spacer(modifier = Modifier.width(8.dp))
      // The status icon is always placed last, so the trailing slot sits between the comment
      // button and it.
      SuggestionIcon(fixState)
    }
    if (isExpanded) {
      // Description section
      if (element.description.isNotBlank()) {
        Divider(Orientation.Horizontal, modifier = Modifier.fillMaxWidth())
        // The description is first linkified against the view model's file changes and then split
        // into blocks by the markdown processor from the composition local. The remember is keyed
        // on both inputs, so parsing reruns only when the text, the file changes or the processor
        // changes.
        val linkedDesc =
          rememberLinkifiedMarkdown(element.description, viewModel.fileChanges)
        // The styling's link handler launches navigation on the project's coroutine scope, so
        // clicks do not block the UI thread. The styling object is not remembered and is rebuilt
        // on every recomposition.
        val myStyling = StudioBotMarkdownStyling.create { link ->
          getCoroutineScope(viewModel.project).launch {
            navigateToMarkdownUrl(viewModel, link)
          }
        }
        val processor = LocalMarkdownProcessor.current
        val descBlocks = remember(linkedDesc, processor) {
          processor.processMarkdownDocument(linkedDesc)
        }
        // At most one description block is in editing mode at a time. Toggling the same id clears
        // it, and toggling another id moves editing to that block.
        var activeEditingBlockId: String? by remember { mutableStateOf(null) }
        SelectionContainer {
          Column(
            modifier = Modifier
              .fillMaxWidth()
              .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
          ) {
            // Comment targets are built from the block position. For example, the second block of
            // suggestion "s1" gets "fix_s1_block_1", so if the description's block order changes,
            // existing threads stay tied to the index rather than to the text.
            descBlocks.forEachIndexed { index, block ->
              val commentTargetId = "fix_" + element.id + "_block_" + index
              CommentableMarkdownBlockView(
                commentTargetId = commentTargetId,
                index = index,
                block = block,
                linkified = linkedDesc,
                myStyling = myStyling,
                allCommentThreads = allCommentThreads,
                activeEditingBlockId = activeEditingBlockId,
                onToggleEditingBlockId = { id ->
                  activeEditingBlockId = if (activeEditingBlockId == id) null else id
                },
                viewModel = viewModel,
                targetType = CommentAnchor.TargetType.RECOMMENDED_FIX,
                testTag = "FixBlock_" + element.id + "_" + index,
                paragraphSpacing = 6.dp,
                onLinkClick = { url ->
                  getCoroutineScope(viewModel.project).launch {
                    // Links inside comment blocks go through navigateToUrl, while links rendered
                    // by the block styling go through navigateToMarkdownUrl.
                    navigateToUrl(viewModel, url)
                  }
                },
              )
            }
          }
        }
      }
      if (isEditingFixPrompt) {
        Divider(Orientation.Horizontal, modifier = Modifier.fillMaxWidth())
        SuggestionFixPromptEditor(
          element = element,
          fixState = fixState,
          viewModel = viewModel,
          onClose = { isEditingFixPrompt = false },
        )
      }
      if (isAddingComment) {
        Divider(Orientation.Horizontal, modifier = Modifier.fillMaxWidth())
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
          verticalArrangement = Arrangement.Top,
        ) {
          // The new thread is anchored from the first location only; any other locations are
          // ignored. A suggestion with no locations gets an anchor with a null path and a null
          // range.
          ChangeReviewCommentEditor(
            onSave = { text ->
              val firstLoc = element.locations.firstOrNull()
              val lineRange = firstLoc?.startLine?.let { lineStart ->
                val lineEnd = firstLoc.endLine ?: lineStart
                // The range spans the first location's start line to its end line, or only the
                // start line when the end is null. For example, start 10 and end null give 10..10,
                // and a null start line gives no range at all.
                IntRange(lineStart, lineEnd)
              }
              val mappedText = firstLoc?.filePath?.takeIf { it.isNotBlank() }
              val quotedText = element.summary.ifBlank { null }
              viewModel.commentController.createThread(
                targetId = element.id,
                anchors = listOf(
                  CommentAnchor.forSuggestion(
                    mappedFilePath = mappedText,
                    suggestedLineRange = lineRange,
                    quotedContent = quotedText,
                  )
                ),
                initialCommentText = text
              )
              isAddingComment = false
            },
            onCancel = { isAddingComment = false },
          )
        }
      }
      // Threads posted on description blocks are not listed here; they show inside the matching
      // block view.
      if (threadsForSuggestion.isNotEmpty()) {
        Divider(Orientation.Horizontal, modifier = Modifier.fillMaxWidth())
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          threadsForSuggestion.forEach { thread ->
            CommentThreadCard(
              thread = thread,
              onSendReply = { threadId, text, action ->
                viewModel.commentController.sendThreadReply(threadId, text, action)
              },
              onResolveThread = { threadId -> viewModel.commentController.resolveThread(threadId) },
              onReopenThread = { threadId -> viewModel.commentController.reopenThread(threadId) },
            )
          }
        }
      }
    }
  }
}

/**
 * Inline editor for modifying a suggestion's fix prompt in-place.
 */
@Composable
private fun SuggestionFixPromptEditor(
  element: SuggestionModel,
  fixState: FixState,
  viewModel: ChangeReviewViewModel,
  onClose: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // A stored override wins over the suggestion's own fixPrompt. With no override, the editor opens
  // on the original prompt.
  val editedPrompts by viewModel.fixController.editedFixPrompts.collectAsState()
  val currentEditedPrompt = editedPrompts[element.id] ?: element.fixPrompt
  val focusRequester = remember { FocusRequester() }

  // Keyed on Unit, this runs once each time the editor enters composition. Every opening of the
  // editor therefore focuses the text area.
  LaunchedEffect(Unit) {
    focusRequester.requestFocus()
  }

  Column(
    modifier = modifier
      .fillMaxWidth()
      .padding(12.dp)
      .suggestionCardStyle()
      .padding(12.dp),
    verticalArrangement = Arrangement.Top
  ) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
      modifier = Modifier.padding(bottom = 8.dp)
    ) {
      Icon(AllIconsKeys.Actions.Edit, contentDescription = null, modifier = Modifier.size(14.dp))
      Spacer(modifier = Modifier.width(6.dp))
      Text(
        text = ChangeReviewBundle.message("change.review.suggestions.edit.instructions"),
        color = JewelTheme.globalColors.text.info,
        style = JewelTheme.typography.labelTextStyle.copy(fontSize = 12.sp)
      )
    }
    // The initial text is used only when the field state is first created. A later change to the
    // stored override does not overwrite what the user is typing; reopening the editor does pick
    // up the stored value.
    val textFieldState = rememberTextFieldState(currentEditedPrompt)
    val isEditable = SUGGESTION_SELECTABLE_STATES.contains(fixState)
    TextArea(
      state = textFieldState,
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 60.dp, max = 250.dp)
        .testTag("SuggestionFixPromptTextArea_${element.id}")
        .focusRequester(focusRequester),
      enabled = isEditable,
      placeholder = {
        Text(text = ChangeReviewBundle.message("change.review.suggestions.edit.placeholder"))
      },
      decorationBoxModifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)
    )
    Spacer(modifier = Modifier.height(8.dp))
    Row(
      modifier = Modifier.fillMaxWidth(),
      verticalAlignment = Alignment.Top
    ) {
      // Reset is offered whenever the field differs from the original prompt. It only puts the
      // original text back into the field and stores nothing, so Save is still needed to drop the
      // override.
      val isResetEnabled = !textFieldState.text.contentEquals(element.fixPrompt) && SUGGESTION_SELECTABLE_STATES.contains(fixState)
      OutlinedButton(
        onClick = {
          textFieldState.setTextAndPlaceCursorAtEnd(element.fixPrompt)
        },
        modifier = Modifier.testTag("ResetEditFixPromptButton_${element.id}"),
        enabled = isResetEnabled
      ) {
        Text(text = ChangeReviewBundle.message("change.review.suggestions.edit.reset"))
      }
      Spacer(modifier = Modifier.weight(1f))
      // Cancel writes nothing. Closing removes the editor from composition, so unsaved text is
      // discarded.
      OutlinedButton(
        onClick = onClose,
        modifier = Modifier.testTag("CancelEditFixPromptButton_${element.id}")
      ) {
        Text(text = ChangeReviewBundle.message("change.review.suggestions.edit.cancel"))
      }
      Spacer(modifier = Modifier.width(8.dp))
      // Save compares against the currently stored prompt, not the original. For example, with
      // original "A" and stored override "B", typing "A" enables Save, and blank text never does.
      val isSaveEnabled = !textFieldState.text.contentEquals(currentEditedPrompt) &&
                          !textFieldState.text.isBlank() &&
                          SUGGESTION_SELECTABLE_STATES.contains(fixState)
      DefaultButton(
        onClick = {
          val finalStoredText = textFieldState.text.toString()
          if (finalStoredText == element.fixPrompt) {
            // Saving text that equals the original clears the override instead of storing a copy,
            // so the map holds entries only for prompts that really differ.
            viewModel.fixController.clearEditedFixPrompt(element.id)
          } else {
            viewModel.fixController.setEditedFixPrompt(element.id, finalStoredText)
          }
          onClose()
        },
        modifier = Modifier.testTag("SaveEditFixPromptButton_${element.id}"),
        enabled = isSaveEnabled
      ) {
        Text(text = ChangeReviewBundle.message("change.review.suggestions.edit.save"))
      }
    }
  }
}

@Composable
fun RowScope.SuggestionIcon(fixState: FixState) {
  // Only SENT_TO_AGENT and FAILED get an icon. Every other state gets a blank 16dp spacer of the
  // same size, so the header controls do not shift when the state changes.
  when (fixState) {
    FixState.SENT_TO_AGENT -> {
      val tooltipText = ChangeReviewBundle.message("change.review.suggestions.fix.sent.description")
      Tooltip(tooltip = { Text(tooltipText) }) {
        Icon(
          key = AllIconsKeys.General.GreenCheckmark,
          contentDescription = tooltipText,
          modifier = Modifier
            .size(16.dp)
            .align(Alignment.CenterVertically)
            .testTag("SuggestionIcon_SentToAgent")
        )
      }
    }
    FixState.FAILED -> {
            val tooltipText = ChangeReviewBundle.message("change.review.suggestions.fix.failed.description")
            Tooltip(tooltip = { Text(tooltipText) }) {
                Icon(
                    key = AllIconsKeys.General.Error,
                    contentDescription = tooltipText,
                    modifier = Modifier
                        .size(16.dp)
                        .align(Alignment.CenterVertically)
                        .testTag("SuggestionIcon_Failed")
                )
            }
        }
    else -> {
      Spacer(modifier = Modifier.size(16.dp).align(Alignment.CenterVertically))
    }
  }
}
