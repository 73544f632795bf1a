/*
 * Opens one embedded IDE editor at a time for a file, moves its caret and selection to a requested
 * line range, and builds tab UI state for that file and a list of recent files.
 * createOrPositionEditor closes any previous editor, then builds a new one from the first file
 * editor provider, or from a plain EditorFactory editor when there is none. Each editor's
 * resources hang off a per-editor Disposable registered under this manager, so closeActiveEditor
 * or dispose releases them. Editor creation and teardown run on the dispatch thread, waiting with
 * invokeAndWait when called from another thread, and tab titles and icons are read under a read
 * action.
 */
package com.google.studiobot.controller

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.getKeyedIconOrNull
import com.android.studio.ml.bot.ui.compose.toKeyedIconOrNull
import com.google.studiobot.ui.NestedEditorTabUiState
import com.google.studiobot.ui.NestedEditorUiState
import com.google.studiobot.ui.api.NestedEditorHost
import com.google.studiobot.ui.api.TrajectoryDataKeys
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.fileEditor.impl.EditorTabPresentationUtil
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import javax.swing.JComponent
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Centralizes the creation and positioning of inner editors for Studio Bot.
 */
class NestedEditorManager(
  private val project: Project,
  private val hostProvider: () -> NestedEditorHost = {
    throw IllegalStateException("NestedEditorHost provider not set")
  },
) : Disposable {

  // Parent of the current editor's resources: replaced on each creation and disposed on close,
  // always set and cleared together with activeEditorComponent.
  private var activeEditorDisposable: Disposable? = null

  // Component shown by the UI, null while no editor is open.
  var activeEditorComponent: JComponent? = null
    private set

  /**
   * Builds a [NestedEditorUiState.Open] from the resolved editor state.
   * Returns [NestedEditorUiState.Closed] if the file cannot be loaded.
   */
  fun createUiState(
    currentFile: VirtualFile,
    startLine: Int,
    endLine: Int?,
    recentFiles: List<VirtualFile>,
  ): NestedEditorUiState {
    // The editor is built before any state; a file with no Document yields Closed and leaves the
    // current editor untouched.
    val success = createOrPositionEditor(currentFile, startLine, endLine)
    if (!success) {
      return NestedEditorUiState.Closed
    }

    val currentTab = resolveTabState(currentFile, isSelected = true)
    // Appends the current file when the recent list lacks it, e.g. recent [A, B] with current C
    // gives tabs A, B, C with only C selected.
    val allFiles = if (recentFiles.contains(currentFile)) recentFiles else recentFiles + currentFile
    // Invalid files are dropped from tabs, but currentTab is resolved above regardless of
    // validity.
    val tabs =
      allFiles
        .filter { it.isValid }
        .map { file ->
          resolveTabState(file, isSelected = (file == currentFile))
        }

    return NestedEditorUiState.Open(currentTab = currentTab, tabs = tabs)
  }

  /**
   * Refreshes the tab list in an already-open state without touching the editor.
   */
  fun updateRecentTabs(
    current: NestedEditorUiState.Open,
    recentFiles: List<VirtualFile>,
  ): NestedEditorUiState.Open {
    // Selection is matched by path string rather than by VirtualFile equality.
    val currentPath = current.currentTab.filePath
    val allFiles =
      if (recentFiles.any { it.path == currentPath }) recentFiles
      else recentFiles
    val tabs =
      allFiles
        .filter { it.isValid }
        .map { file ->
          resolveTabState(file, isSelected = (file.path == currentPath))
        }
    return current.copy(tabs = tabs)
  }

  fun closeActiveEditor() {
    val app = ApplicationManager.getApplication()
    // The fields are cleared before disposal, so the manager never holds a component whose editor
    // is already disposed; the isDisposed check skips a disposable already released through its
    // parent.
    val closeTask = Runnable {
      val diposable = activeEditorDisposable
      activeEditorDisposable = null
      activeEditorComponent = null
      if (diposable != null && !Disposer.isDisposed(diposable)) {
        Disposer.dispose(diposable)
      }
    }

    // Off the dispatch thread with a live application, the task runs there synchronously;
    // otherwise it runs inline, including when there is no application or it is disposed.
    if (app != null && !app.isDisposed && !app.isDispatchThread) {
      app.invokeAndWait(closeTask)
    } else {
      closeTask.run()
    }
  }

  fun createOrPositionEditor(file: VirtualFile, startLine: Int = -1, endLine: Int? = null): Boolean {
    val document =
      runReadAction { FileDocumentManager.getInstance().getDocument(file) } ?: return false
    var success = false
    val app = ApplicationManager.getApplication()
    val createEditorTask = Runnable {
      // This task runs on the dispatch thread, so closeActiveEditor runs its close task inline
      // before the new editor is built.
      closeActiveEditor()

      // Find the suitable file editor to show in a panel.
      val fileEditorProviders =
        FileEditorProviderManager.getInstance().getProviderList(project, file)
      // Only the first provider is used; with none, fileEditor is null and the EditorFactory
      // branch below is taken.
      val fileEditorProviderToShow = fileEditorProviders.firstOrNull()
      val fileEditor = fileEditorProviderToShow?.createEditor(project, file)
      val disposable = Disposer.newDisposable("NestedEditorManager.activeEditor")
      // Parenting to the manager means disposing the manager also releases this editor even if
      // closeActiveEditor is never called.
      Disposer.register(this, disposable)

      val rawComponent: JComponent =
        if (fileEditor != null) {
          Disposer.register(disposable, fileEditor)
          // Only text editors are positioned; other editors are shown as their provider created
          // them.
          if (fileEditor is TextEditor) {
            val editor = fileEditor.editor
            positionEditor(editor, document, startLine, endLine)
          }
          fileEditor.component
        } else {
          val editor = EditorFactory.getInstance().createEditor(document, project, file.fileType, false)
          positionEditor(editor, document, startLine, endLine)
          // Editors from EditorFactory must be released explicitly, so the release is tied to the
          // per-editor disposable.
          Disposer.register(disposable, Disposable { EditorFactory.getInstance().releaseEditor(editor) })
          editor.component
        }
      activeEditorDisposable = disposable

      activeEditorComponent =
        UiDataProvider.wrapComponent(rawComponent) { sink ->
          sink[TrajectoryDataKeys.NESTED_EDITOR_HOST] = hostProvider()
        }

      success = true
    }

    // success is written inside the task, and both branches finish the task before the return
    // reads it.
    if (app.isDispatchThread) {
      createEditorTask.run()
    } else {
      app.invokeAndWait(createEditorTask)
    }
    return success
  }

  private fun positionEditor(editor: Editor, document: Document, startLine: Int, endLine: Int?) {
    editor.getSettings().isLineNumbersShown = true
    editor.getSettings().isFoldingOutlineShown = true
    editor.getSettings().isLineMarkerAreaShown = true

    // startLine is 1-based; values below 1, such as the default -1, skip positioning. Example:
    // startLine 5 in a 3-line document is coerced to line index 2.
    if (startLine >= 1 && document.lineCount > 0) {
      val startLineIndex = (startLine - 1).coerceIn(0, document.lineCount - 1)
      val startOffset = document.getLineStartOffset(startLineIndex)

      editor.getCaretModel().moveToOffset(startOffset)
      editor.getScrollingModel().scrollToCaret(ScrollType.CENTER)

      // endLine is inclusive: startLine 2 with endLine 4 selects from the start of index 1 to the
      // end of index 3; an endLine below startLine leaves only the caret move.
      if (endLine != null && endLine >= startLine) {
        val endLineIndex = (endLine - 1).coerceIn(0, document.lineCount - 1)
        val endOffset = document.getLineEndOffset(endLineIndex)
        editor.getSelectionModel().setSelection(startOffset, endOffset)
      }
    }
  }

  fun resolveTabState(
    file: VirtualFile,
    isSelected: Boolean = false,
  ): NestedEditorTabUiState = runReadAction {
    // The tab title lookup can throw while indexes are not ready, in which case the bare file name
    // is used.
    val title = try {
      EditorTabPresentationUtil.getEditorTabTitle(project, file)
    } catch (e: IndexNotReadyException) {
      file.name
    }

    // Prefer the PSI icon, then the file type icon, then a generic file icon.
    val keyedIcon: KeyedIcon? =
      (if (file.isValid) {
        val psiItem =
          if (file.isDirectory) {
            PsiManager.getInstance(project).findDirectory(file)
          } else {
            PsiManager.getInstance(project).findFile(file)
          }
        psiItem?.getKeyedIconOrNull()
      } else {
        null
      })
        ?: (file.fileType.icon?.toKeyedIconOrNull(NestedEditorUiState::class.java)
          ?: KeyedIcon(AllIconsKeys.FileTypes.Any_type))

    NestedEditorTabUiState(
      title = title,
      keyedIcon = keyedIcon,
      filePath = file.path,
      isSelected = isSelected,
    )
  }

  // ── Disposable ───────────────────────────────────────────────────────────────

  override fun dispose() {
    // Releases the active editor, whose disposable is also a child of this manager.
    closeActiveEditor()
  }
}
