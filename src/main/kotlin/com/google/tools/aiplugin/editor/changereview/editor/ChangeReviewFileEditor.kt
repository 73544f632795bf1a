package com.google.tools.aiplugin.editor.changereview.editor

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.StudioBotComposePanel
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewFixController
import com.google.tools.aiplugin.editor.changereview.editor.viewmodel.ChangeReviewNavigationController
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewState
import com.google.tools.aiplugin.editor.changereview.session.ChangeReviewStoreManager
import com.google.tools.aiplugin.editor.changereview.session.FixState
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import org.jetbrains.jewel.ui.component.Checkbox
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/** Opens `*.changereview` files in the change review editor. */
class ChangeReviewFileEditorProvider : FileEditorProvider, DumbAware {
  override fun accept(project: Project, file: VirtualFile): Boolean = file.extension == "changereview"

  override fun createEditor(project: Project, file: VirtualFile): FileEditor = ChangeReviewFileEditor(project, file)

  override fun getEditorTypeId(): String = "com.google.tools.aiplugin.editor.changereview.ChangeReviewEditor"

  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR
}

/**
 * The review of [file]: its summary and fix suggestion cards, from the file's live store, which the
 * running review shares, so the cards follow what the review records.
 */
class ChangeReviewFileEditor(private val project: Project, private val file: VirtualFile) : UserDataHolderBase(), FileEditor {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
  private val store = ChangeReviewStoreManager.getInstance(project).acquire(file)
  private val _state = MutableStateFlow<ChangeReviewState?>(null)

  /** The review's state, once the store has it. */
  val state: StateFlow<ChangeReviewState?> = _state
  lateinit var fixController: ChangeReviewFixController
    private set
  lateinit var navigationController: ChangeReviewNavigationController
    private set

  init {
    scope.launch {
      val state = store.getState() ?: return@launch
      fixController = ChangeReviewFixController(project, state, store.getMetadata() ?: return@launch, scope)
      navigationController = ChangeReviewNavigationController(state, scope).also { Disposer.register(this@ChangeReviewFileEditor, it) }
      _state.value = state
    }
  }

  private val component: JComponent = StudioBotComposePanel { ChangeReviewOverview(this) }

  override fun getFile(): VirtualFile = file

  override fun getComponent(): JComponent = component

  override fun dispose() {
    scope.cancel()
    ChangeReviewStoreManager.getInstance(project).release(store)
  }
}

/** The file and line range a suggestion points at, as `F.kt:5-12`; null when it names no file. */
internal fun locationLabel(locations: List<ChangeReviewData.CodeLocation>): String? {
  val location = locations.firstOrNull { it.filePath.isNotBlank() } ?: return null
  val lines = listOfNotNull(location.startLine, location.endLine).sorted()
  val name = File(location.filePath).name
  return when {
    lines.isEmpty() -> name
    lines.first() == lines.last() -> name + ChangeReviewBundle.message("change.review.suggestions.location.line", lines.first())
    else -> name + ChangeReviewBundle.message("change.review.suggestions.location.line.range", lines.first(), lines.last())
  }
}

@Composable
private fun ChangeReviewOverview(editor: ChangeReviewFileEditor) {
  val state = editor.state.collectAsState().value ?: return
  val data by state.changeReviewData.collectAsState()
  val fixStates by state.suggestionFixStates.collectAsState()
  val suggestions = data?.summary?.suggestions.orEmpty()
  val navigation = editor.navigationController
  val selected by navigation.selectedItem.collectAsState()
  val reviewedIds by navigation.reviewedNavigationItemIds.collectAsState()
  Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    if (navigation.isNavigationEnabled.collectAsState().value) {
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = navigation::selectPrevious) { Text(ChangeReviewBundle.message("change.review.navigation.previous")) }
        OutlinedButton(onClick = navigation::selectNext) { Text(ChangeReviewBundle.message("change.review.navigation.next")) }
      }
    }
    val (group, item) = selected ?: (null to null)
    if (group != null && item != null) {
      Text(group.title, fontWeight = FontWeight.Bold)
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Checkbox(checked = item.chunkIds.all { it in reviewedIds }, onCheckedChange = { navigation.toggleCurrentItemReviewed() })
        Text(ChangeReviewBundle.message("change.review.navigation.reviewed"))
        Text(item.fileName + (item.lineNumber?.let { ":$it" } ?: ""))
      }
    } else {
      Text(ChangeReviewBundle.message("change.review.overview.title"), fontWeight = FontWeight.Bold)
      Text(data?.summary?.description.orEmpty())
      suggestions.forEach { SuggestionCard(editor, it, fixStates[it.id] ?: FixState.DEFAULT) }
      if (fixStates.values.any { it == FixState.SELECTED }) {
        DefaultButton(onClick = { editor.fixController.sendSelectedFixes() }) {
          Text(ChangeReviewBundle.message("change.review.suggestions.fix.send"))
        }
      }
    }
  }
}

@Composable
private fun SuggestionCard(editor: ChangeReviewFileEditor, suggestion: ChangeReviewData.SuggestionElement, fixState: FixState) {
  Column(Modifier.fillMaxWidth().border(1.dp, Color.Gray).padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      Checkbox(
        checked = fixState == FixState.SELECTED || fixState == FixState.SENT_TO_AGENT,
        onCheckedChange = { editor.fixController.updateFixState(suggestion.id, if (it) FixState.SELECTED else FixState.DEFAULT) },
        enabled = fixState != FixState.SENT_TO_AGENT,
      )
      Text(suggestion.importance.name)
      Text(suggestion.summary, fontWeight = FontWeight.Bold)
      when (fixState) {
        FixState.SENT_TO_AGENT -> Text(ChangeReviewBundle.message("change.review.suggestions.fix.sent.description"))
        FixState.FAILED -> Text(ChangeReviewBundle.message("change.review.suggestions.fix.failed.description"))
        else -> {}
      }
    }
    locationLabel(suggestion.locations)?.let { label ->
      val location = suggestion.locations.first { it.filePath.isNotBlank() }
      val line = listOfNotNull(location.startLine, location.endLine).minOrNull()
      Link(label, onClick = { editor.fixController.navigateToFile(location.filePath + (line?.let { "#L$it" } ?: "")) })
    }
    if (suggestion.description.isNotBlank()) Text(suggestion.description)
  }
}
