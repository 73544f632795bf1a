/*
 * Hosts at most one embedded editor at a time, for whichever file the trajectory UI asks to show,
 * and builds tab state for recently shown files. `createUiState` and `createOrPositionEditor`
 * either reuse the current editor for the same file or close it and create a new one on the UI
 * thread, then position the caret and selection on the requested lines. Each editor hangs off a
 * per-editor disposable registered under this manager, so `closeActiveEditor` or `dispose`
 * releases it. The four active fields are set and cleared together and describe the one editor
 * that is currently live.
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
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.fileEditor.impl.EditorTabPresentationUtil
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.isDisposed
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.PsiManager
import com.intellij.util.ui.UIUtil

import java.awt.Dimension

import javax.swing.JComponent

import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Manages the life cycle of a single nested editor and exposes its Swing
 * component and tab UI state.
 */
class NestedEditorManager(
  private val project: Project,
  private val hostProvider: () -> NestedEditorHost = {
    error("NestedEditorHost provider not set")
  },
) : Disposable {
  // Parent of the file editor or of the editor release hook; disposing it tears down the current
  // editor.
  private var activeEditorDisposable: Disposable? = null
  // Stays null when the file editor is not a `TextEditor`, so such editors are never repositioned
  // or painting-suppressed.
  private var activeEditor: Editor? = null
  private var activeFile: VirtualFile? = null

  /** The Swing component associated with the currently active editor. */
  var activeEditorComponent: JComponent? = null
    private set

  /**
   * Creates the UI state for [currentFile], opening or repositioning the active editor,
   * with tabs for the valid [recentFiles]. Returns [NestedEditorUiState.Closed] if no
   * editor could be created.
   */
  fun createUiState(
    currentFile: VirtualFile,
    startLine: Int,
    endLine: Int?,
    recentFiles: List<VirtualFile>,
  ): NestedEditorUiState {
    val success = createOrPositionEditor(currentFile, startLine, endLine)
    if (!success) {
      return NestedEditorUiState.Closed
    }
    val currentTab = resolveTabState(currentFile, isSelected = true)
    // The current file is appended last when it is missing from the recent files, and invalid
    // files are dropped from the tabs only; the current tab is still built for them.
    val tabs =
      (if (recentFiles.contains(currentFile)) recentFiles else recentFiles + currentFile)
        .filter { it.isValid }
        .map { resolveTabState(it, it == currentFile) }
    return NestedEditorUiState.Open(currentTab, tabs)
  }

  /** Updates only the recent tabs list while preserving the currently active editor. */
  fun updateRecentTabs(
    current: NestedEditorUiState.Open,
    recentFiles: List<VirtualFile>,
  ): NestedEditorUiState.Open {
    val currentPath = current.currentTab.filePath
    // Files are matched by path, and the active file is re-added only when its path still matches
    // the current tab.
    val files = if (recentFiles.any { it.path == currentPath }) recentFiles else recentFiles + listOfNotNull(activeFile?.takeIf { it.path == currentPath })
    return current.copy(
      tabs =
        files.filter { it.isValid }.map { resolveTabState(it, it.path == currentPath) }
    )
  }

  fun closeActiveEditor() {
    val app = ApplicationManager.getApplication()
    val task = Runnable {
      // Neutralize painting before the editor is disposed.
      neutralizeDisposedPainting()
      val disposable = activeEditorDisposable
      activeEditorDisposable = null
      activeEditor = null
      activeFile = null
      activeEditorComponent = null
      // The disposable may already be gone, for example when it was disposed as a child of this
      // manager first, so it is checked before disposing again.
      if (disposable != null && !isDisposed(disposable)) {
        Disposer.dispose(disposable)
      }
    }
    // Off the UI thread the cleanup blocks until it has run there; with no application, a disposed
    // one, or on the UI thread it runs inline.
    if (app != null && !app.isDisposed && !app.isDispatchThread) {
      app.invokeAndWait(task, ModalityState.defaultModalityState())
    } else {
      task.run()
    }
  }

  /**
   * Suppresses painting of a still-live active [EditorImpl] before it is
   * disposed. Already-disposed and non-[EditorImpl] editors no-op.
   */
  private fun neutralizeDisposedPainting() {
    val impl = activeEditor as? EditorImpl ?: return
    if (impl.isDisposed) return
    impl.suppressDisposedPainting(true)
    impl.setBackgroundColor(UIUtil.getPanelBackground())
  }

  fun createOrPositionEditor(
    file: VirtualFile,
    startLine: Int = -1,
    endLine: Int? = null,
  ): Boolean {
    val doc =
      runReadAction { FileDocumentManager.getInstance().getDocument(file) } ?: return false

    var success = false
    val app = ApplicationManager.getApplication()
    val task = Runnable {
      // Reuse the open editor when the same file is requested again.
      if (file == activeFile && activeEditorComponent != null) {
        activeEditor?.let { editor ->
          if (!editor.isDisposed) {
            editor.selectionModel.removeSelection()
            positionEditor(editor, doc, startLine, endLine)
          }
        }
        // Reuse counts as success even when the held editor is disposed or null, as with a
        // non-text file editor.
        success = true
        return@Runnable
      }

      // Called on the UI thread here, so the previous editor is torn down inline before the new
      // one is built.
      closeActiveEditor()

      val providers = FileEditorProviderManager.getInstance().getProviderList(project, file)
      // Only the first provider is used; with none, the code falls back to a plain editor below.
      val provider = providers.firstOrNull()
      val fileEditor = provider?.createEditor(project, file)

      val disposable = Disposer.newDisposable("NestedEditorManager.activeEditor")
      Disposer.register(this, disposable)

      val component: JComponent
      if (fileEditor != null) {
        Disposer.register(disposable, fileEditor)
        if (fileEditor is TextEditor) {
          val editor = fileEditor.editor
          positionEditor(editor, doc, startLine, endLine)
          activeEditor = editor
        }
        component = fileEditor.component
      } else {
        // Fall back to a directly created editor when no file editor provider exists.
        val editor =
          EditorFactory.getInstance()
            .createEditor(
              doc,
              project,
              file.fileType,
              /* isViewer= */ false,
            )
        positionEditor(editor, doc, startLine, endLine)
        // Register its release with the disposable for cleanup.
        Disposer.register(disposable, Disposable { EditorFactory.getInstance().releaseEditor(editor) })
        activeEditor = editor
        component = editor.component
      }

      activeEditorDisposable = disposable
      activeFile = file

      // Zero minimum and preferred sizes let the enclosing layout decide the size instead of the
      // editor's content.
      component.minimumSize = Dimension(0, 0)
      // Expose the nested editor host to actions invoked inside the editor.
      activeEditorComponent =
        UiDataProvider.wrapComponent(component) { sink ->
          sink.set(TrajectoryDataKeys.NESTED_EDITOR_HOST, hostProvider())
        }
          .apply {
            minimumSize = Dimension(0, 0)
            preferredSize = Dimension(0, 0)
          }
      success = true
    }

    // `success` is read after this block, which works because both branches finish the task before
    // returning.
    if (app.isDispatchThread) {
      WriteIntentReadAction.run(task)
    } else {
      app.invokeAndWait(task, ModalityState.defaultModalityState())
    }
    return success
  }

  private fun positionEditor(editor: Editor, doc: Document, startLine: Int, endLine: Int?) {
    editor.settings.isLineNumbersShown = true
    editor.settings.isFoldingOutlineShown = true
    editor.settings.isLineMarkerAreaShown = true

    if (startLine >= 1 && doc.lineCount > 0) {
      val startLineIdx = (startLine - 1).coerceIn(0, doc.lineCount - 1)
      val startOffset = doc.getLineStartOffset(startLineIdx)
      editor.caretModel.moveToOffset(startOffset)
      editor.scrollingModel.scrollToCaret(ScrollType.CENTER)

      // An `endLine` before `startLine` only moves the caret and selects nothing.
      if (endLine != null && endLine >= startLine) {
        val endLineIdx = (endLine - 1).coerceIn(0, doc.lineCount - 1)
        editor.selectionModel.setSelection(startOffset, doc.getLineEndOffset(endLineIdx))
      }
    }
  }

  fun resolveTabState(
    file: VirtualFile,
    isSelected: Boolean = false,
  ): NestedEditorTabUiState {
    // Runs inside a read action because the title and PSI lookups below read project model data.
    return runReadAction {
      // `getEditorTabTitle` may throw `IndexNotReadyException`, so fall back to the bare file name.
      val title =
        try {
          EditorTabPresentationUtil.getEditorTabTitle(project, file)
        } catch (_: IndexNotReadyException) {
          file.name
        }

      val icon: KeyedIcon? =
        if (file.isValid) {
          val psiFile: PsiFileSystemItem? =
            if (file.isDirectory) PsiManager.getInstance(project).findDirectory(file)
            else PsiManager.getInstance(project).findFile(file)
          psiFile?.let { item -> getKeyedIconOrNull(item) }
        } else {
          null
        }

      val resolvedIcon =
        icon
          ?: file.fileType.icon?.toKeyedIconOrNull(NestedEditorUiState::class.java)
          ?: KeyedIcon(AllIconsKeys.FileTypes.Any_type)

      NestedEditorTabUiState(
        title = title,
        icon = resolvedIcon,
        filePath = file.path,
        isSelected = isSelected,
      )
    }
  }

  override fun dispose() {
    // Releases the current editor; the Disposer tree also covers its disposable through its
    // registration under this manager.
    closeActiveEditor()
  }
}
