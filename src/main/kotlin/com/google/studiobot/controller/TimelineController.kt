/*
 * Holds the chat's nested file-editor panel and a short list of recent-file tabs, and publishes
 * both as one NestedEditorUiState flow. openFile puts a file in the newest tab and rebuilds the
 * state through NestedEditorManager. onEvent routes the panel's tab, open-in-IDE and close events
 * to openFile, the IDE's own editor, or close.
 */
package com.google.studiobot.controller

import com.google.studiobot.ui.NestedEditorEvent
import com.google.studiobot.ui.NestedEditorUiState
import com.google.studiobot.ui.api.NestedEditorHost
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The files the chat shows in its own editor panel: the one open, and tabs for those opened before. */
class TimelineController(private val project: Project) : NestedEditorHost, Disposable {
  private val nestedEditorManager = NestedEditorManager(project) { this }
  /**
   * Ordered oldest first, with no duplicates, and never longer than MAX_TABS.
   */
  private val recentFiles = mutableListOf<VirtualFile>()
  private val _nestedEditorUiState = MutableStateFlow<NestedEditorUiState>(NestedEditorUiState.Closed)
  val nestedEditorUiState: StateFlow<NestedEditorUiState> = _nestedEditorUiState.asStateFlow()

  init {
    Disposer.register(this, nestedEditorManager)
  }

  /** The view of the open file's editor. */
  val nestedEditorComponent: JComponent?
    get() = nestedEditorManager.activeEditorComponent

  val nestedEditorHost: NestedEditorHost
    get() = this

  /** Shows [file] in the panel at [line] (1-based; -1 keeps the caret) and adds it to the tabs. */
  fun openFile(file: VirtualFile, line: Int = -1) {
    // Removing the file before appending it moves a file that is already open to the newest tab
    // instead of listing it twice. For example, with tabs [A, B, C], opening A gives [B, C, A].
    // With 8 tabs full, opening a new ninth file drops the oldest one.
    recentFiles.remove(file)
    recentFiles += file
    while (recentFiles.size > MAX_TABS) recentFiles.removeAt(0)
    // toList hands the UI state a copy, so later changes to recentFiles do not alter a state that
    // has already been published.
    _nestedEditorUiState.value = nestedEditorManager.createUiState(file, line, null, recentFiles.toList())
  }

  /**
   * Tab events name files by path, and a path not among the recent files is ignored. Selecting a
   * tab goes through openFile, so it also becomes the newest tab.
   */
  fun onEvent(event: NestedEditorEvent) {
    when (event) {
      is NestedEditorEvent.SelectTab -> recentFiles.firstOrNull { it.path == event.filePath }?.let { openFile(it) }
      is NestedEditorEvent.OpenInIdeTab -> recentFiles.firstOrNull { it.path == event.filePath }?.let { FileEditorManager.getInstance(project).openFile(it, true) }
      NestedEditorEvent.Close -> close()
    }
  }

  /**
   * Closing also forgets every tab, so the next openFile starts a fresh tab list.
   */
  fun close() {
    nestedEditorManager.closeActiveEditor()
    recentFiles.clear()
    _nestedEditorUiState.value = NestedEditorUiState.Closed
  }

  /**
   * Holds nothing of its own; nestedEditorManager was registered under this in init, so Disposer
   * disposes it along with this controller.
   */
  override fun dispose() {}

  private companion object {
    const val MAX_TABS = 8
  }
}
