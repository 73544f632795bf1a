// Stand-in for the platform's editor tab events (com.intellij.openapi.fileEditor.FileEditorManagerListener):
// the stand-in FileEditorManager publishes each file it opens on the project's message bus.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

interface FileEditorManagerListener : java.util.EventListener {
  /**
   * Only fileOpened here; nothing publishes a close or a selection change.
   */
  fun fileOpened(source: FileEditorManager, file: VirtualFile) {}

  companion object {
    @JvmField val FILE_EDITOR_MANAGER: Topic<FileEditorManagerListener> = Topic("file editor", FileEditorManagerListener::class.java)
  }
}
