// Stand-in for the platform's editor tabs of a project (com.intellij.openapi.fileEditor:
// FileEditorManager, OpenFileDescriptor, UniqueVFilePathBuilder). Files are opened by the
// stand-in host's main window, which sets [FileEditorManager.opener]; without a window nothing opens.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.psi.search.GlobalSearchScope
import java.util.concurrent.ConcurrentHashMap

open class FileEditorManager protected constructor(val project: Project) {
  /** The editors of the files opened through this manager, the latest last. */
  protected val opened: MutableList<Pair<VirtualFile, Editor?>> = java.util.concurrent.CopyOnWriteArrayList()

  /** Opens [descriptor]'s file in an editor tab; the editor, or null when none could be opened. */
  fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
    // focusEditor is ignored; without an opener nothing opens, nothing is recorded and no event is
    // published.
    val editor = opener?.invoke(descriptor.file, descriptor.line) ?: return null
    opened.removeIf { it.first.path == descriptor.file.path }
    opened += descriptor.file to editor
    project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, descriptor.file)
    return editor
  }

  /** Opens [file] in an editor tab: its text, or the view of the plug-in's editor for it. */
  fun openFile(file: VirtualFile, focusEditor: Boolean) {
    // The opener's editor is not kept, so selectedTextEditor is null while this file is the
    // latest.
    opener?.invoke(file, -1)
    opened.removeIf { it.first == file }
    opened += file to null
    project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
  }

  /** The files open in editor tabs. */
  val openFiles: List<VirtualFile>
    get() = opened.map { it.first }

  val selectedTextEditor: Editor?
    get() = opened.lastOrNull()?.second

  /** The editor of the file opened last. */
  val selectedEditor: FileEditor?
    get() = opened.lastOrNull()?.first?.let { file -> object : FileEditor { override fun getFile() = file } }

  companion object {
    /** Opens a file at a line (0-based, -1 for none) in the main window; set by the stand-in host's window. */
    @Volatile var opener: ((VirtualFile, Int) -> Editor?)? = null

    private val managers = ConcurrentHashMap<Project, com.intellij.openapi.fileEditor.ex.FileEditorManagerEx>()

    @JvmStatic
    fun getInstance(project: Project): FileEditorManager =
      managers.computeIfAbsent(project) { com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl(it) }
  }
}

/** A place in a file to open: a line and column, or the file itself. */
class OpenFileDescriptor(val project: Project, val file: VirtualFile, val line: Int = -1, val column: Int = 0) : Navigatable {
  constructor(project: Project, file: VirtualFile) : this(project, file, -1, 0)

  override fun navigate(requestFocus: Boolean) {
    FileEditorManager.getInstance(project).openTextEditor(this, requestFocus)
  }

  override fun canNavigate(): Boolean = file.isValid

  override fun canNavigateToSource(): Boolean = canNavigate()
}

/** Names files for display: the file name, with its folders below the project when needed to tell it apart. */
class UniqueVFilePathBuilder private constructor() {
  /**
   * The scope is ignored, and files under the project get their relative path even when their name
   * alone is unique.
   */
  fun getUniqueVirtualFilePath(project: Project, file: VirtualFile, scope: GlobalSearchScope): String {
    val base = project.basePath ?: return file.name
    return if (file.path.startsWith("$base/")) file.path.removePrefix("$base/") else file.name
  }

  companion object {
    private val INSTANCE = UniqueVFilePathBuilder()

    @JvmStatic fun getInstance(): UniqueVFilePathBuilder = INSTANCE
  }
}
