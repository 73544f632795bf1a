/*
 * Registers an editor for review files and draws a review in it. The provider claims files by
 * extension; each editor acquires the file's shared store, builds a view model on the Swing thread
 * once the store yields state and metadata, and renders nothing until then. The Compose content
 * shows a toolbar, a navigation pane the user can resize, and either the overview (description
 * blocks that take comments, suggestion cards, a send button) or the selected theme's text,
 * suggestions and diffs with reviewed checkboxes. Dispose cancels the editor's coroutines and
 * releases the store.
 */
package com.google.tools.aiplugin.editor.changereview.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposePanel
import com.android.studio.ml.bot.ui.compose.components.localProject
import com.google.studiobot.ui.components.markdown.StudioBotMarkdownStyling
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.editor.components.ChangeReviewTopToolbar
import com.google.tools.aiplugin.editor.changereview.editor.components.CommentableMarkdownBlockView
import com.google.tools.aiplugin.editor.changereview.editor.components.LinkifiedMarkdown
import com.google.tools.aiplugin.editor.changereview.editor.components.NavigationPane
import com.google.tools.aiplugin.editor.changereview.editor.components.OverviewSuggestionView
import com.google.tools.aiplugin.editor.changereview.editor.components.PaneDivider
import com.google.tools.aiplugin.editor.changereview.editor.components.rememberLinkifiedMarkdown
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewViewModel
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.CommentAnchor
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ContentPaneModel
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.toSuggestionModel
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewStoreManager
import com.google.tools.aiplugin.editor.changereview.session.FixState
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import org.jetbrains.jewel.markdown.extensions.LocalMarkdownProcessor
import org.jetbrains.jewel.ui.component.Checkbox
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Text

/** Opens `*.changereview` files in the change review editor. */
class ChangeReviewFileEditorProvider : FileEditorProvider, DumbAware {
  /**
   * Exact match on the extension, so other spellings or casings are not claimed.
   */
  override fun accept(project: Project, file: VirtualFile): Boolean = file.extension == "changereview"

  override fun createEditor(project: Project, file: VirtualFile): FileEditor = ChangeReviewFileEditor(project, file)

  /**
   * Identifies this editor type to the platform; a new value makes it a different editor type.
   */
  override fun getEditorTypeId(): String = "com.google.tools.aiplugin.editor.changereview.ChangeReviewEditor"

  /**
   * Hides the platform's default editor for the file, so only this view shows it.
   */
  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR
}

/**
 * The review of [file], over the file's live store, which the running review shares: the toolbar,
 * the navigation pane of the review's themes, and the overview (summary, suggestion cards, comment
 * threads) or the selected theme.
 */
class ChangeReviewFileEditor(private val project: Project, private val file: VirtualFile) : UserDataHolderBase(), FileEditor {
  /**
   * UI thread dispatcher for updating Compose state; SupervisorJob keeps one failed child from
   * cancelling the others.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
  /**
   * Acquired once per editor and released in dispose; every acquire must be paired with a release.
   */
  private val store = ChangeReviewStoreManager.getInstance(project).acquire(file)
  /**
   * Stays null until both state and metadata are available.
   */
  private val _viewModel = MutableStateFlow<ChangeReviewViewModel?>(null)

  /** The editor's view model, once the store has the review. */
  val viewModel: StateFlow<ChangeReviewViewModel?> = _viewModel

  init {
    scope.launch {
      // If the store has no state or no metadata the view model is never set, and the editor stays
      // empty.
      val state = store.getState() ?: return@launch
      _viewModel.value = ChangeReviewViewModel(project, file, state, this@ChangeReviewFileEditor, scope, store.getMetadata() ?: return@launch)
    }
  }

  private val component: JComponent =
    StudioBotComposePanel {
      // Recomposes when the view model arrives; before that nothing is drawn.
      CompositionLocalProvider(localProject provides project) { viewModel.collectAsState().value?.let { ChangeReviewEditorContent(it) } }
    }

  override fun getFile(): VirtualFile = file

  override fun getComponent(): JComponent = component

  override fun dispose() {
    // Cancel first so no coroutine keeps using the store after it is released.
    scope.cancel()
    ChangeReviewStoreManager.getInstance(project).release(store)
  }
}

@Composable
private fun ChangeReviewEditorContent(viewModel: ChangeReviewViewModel) {
  // Starts at 260 dp and is kept only for this composition, so a reopened editor starts over.
  var navigationWidth by remember { mutableStateOf(260.dp) }
  val density = LocalDensity.current
  Column(Modifier.fillMaxSize()) {
    ChangeReviewTopToolbar(viewModel)
    Row(Modifier.fillMaxWidth().weight(1f)) {
      Box(Modifier.width(navigationWidth).fillMaxHeight()) { NavigationPane(viewModel, rememberScrollState()) }
      // Drag amounts arrive in pixels and are converted to dp with the current density. For
      // example, 580 dp plus a 40 px drag at density 2 is 600 dp, and further drags stay at the
      // 600 dp cap.
      PaneDivider { amount -> navigationWidth = (navigationWidth + with(density) { amount.toDp() }).coerceIn(120.dp, 600.dp) }
      Column(
        Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // Shows the overview while it is selected in the navigation pane, otherwise the selected
        // theme.
        if (viewModel.navigationController.isOverviewSelected.collectAsState().value) Overview(viewModel) else ThemeContent(viewModel)
      }
    }
  }
}

@Composable
private fun Overview(viewModel: ChangeReviewViewModel) {
  val data by viewModel.state.changeReviewData.collectAsState()
  val fixStates by viewModel.fixController.suggestionFixStates.collectAsState()
  val threads by viewModel.commentController.commentThreads.collectAsState()
  Text(ChangeReviewBundle.message("change.review.overview.title"), fontWeight = FontWeight.Bold)
  // Missing description is treated as empty text; backticked file paths become links.
  val description = rememberLinkifiedMarkdown(viewModel.reviewDescription.collectAsState().value.orEmpty(), viewModel.fileChanges)
  val processor = LocalMarkdownProcessor.current
  // Parsed again only when the text or the processor changes, not on every recomposition.
  val blocks = remember(description, processor) { processor.processMarkdownDocument(description) }
  val styling = StudioBotMarkdownStyling.create(viewModel.fixController::navigateToFile)
  // At most one block has its comment editor open; toggling the open id closes it, toggling
  // another moves it.
  var editingBlockId: String? by remember { mutableStateOf(null) }
  // Target ids depend only on block position, so a thread stays with whatever block holds that
  // index.
  blocks.forEachIndexed { index, block ->
    CommentableMarkdownBlockView(
      commentTargetId = "overview_block_$index",
      index = index,
      block = block,
      linkified = description,
      myStyling = styling,
      allCommentThreads = threads,
      activeEditingBlockId = editingBlockId,
      onToggleEditingBlockId = { id -> editingBlockId = if (editingBlockId == id) null else id },
      viewModel = viewModel,
      targetType = CommentAnchor.TargetType.OVERVIEW_BLOCK,
      testTag = "OverviewBlock_$index",
      paragraphSpacing = 6.dp,
      onLinkClick = viewModel.fixController::navigateToFile,
    )
  }
  // No summary means no suggestion cards.
  data?.summary?.suggestions.orEmpty().forEach { OverviewSuggestionView(it.toSuggestionModel(), viewModel) }
  // The send button appears only while at least one suggestion's fix is selected.
  if (fixStates.values.any { it == FixState.SELECTED }) {
    DefaultButton(onClick = { viewModel.fixController.sendSelectedFixes() }) { Text(ChangeReviewBundle.message("change.review.suggestions.fix.send")) }
  }
}

@Composable
private fun ThemeContent(viewModel: ChangeReviewViewModel) {
  val navigation = viewModel.navigationController
  val group by navigation.selectedNavigationGroup.collectAsState()
  val elements by navigation.contentPanelElements.collectAsState()
  val reviewedIds by navigation.reviewedNavigationItemIds.collectAsState()
  // The title is shown only while a theme is selected.
  group?.let { Text(it.title, fontWeight = FontWeight.Bold) }
  for (element in elements) {
    when (element) {
      is ContentPaneModel.Text -> LinkifiedMarkdown(element.content, fileChanges = viewModel.fileChanges)
      is ContentPaneModel.Suggestion -> LinkifiedMarkdown("**${element.summary}**\n\n${element.description}", fileChanges = viewModel.fileChanges)
      is ContentPaneModel.Code -> {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
          Checkbox(
            checked = element.chunkIds.all { it in reviewedIds },
            onCheckedChange = { reviewed -> navigation.setItemsReviewed(element.chunkIds, reviewed, advanceOnReviewed = true) },
          )
          Text(ChangeReviewBundle.message("change.review.navigation.reviewed"))
          Text("${element.fileName}:${element.lineNumber}")
        }
        // Trailing whitespace is trimmed so the fenced diff does not end with empty lines.
        LinkifiedMarkdown("```diff\n${element.content.trimEnd()}\n```", fileChanges = viewModel.fileChanges)
      }
    }
  }
}
