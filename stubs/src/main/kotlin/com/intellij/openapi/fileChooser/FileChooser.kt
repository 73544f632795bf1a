// Stand-in for the platform's file chooser (com.intellij.openapi.fileChooser): a Swing file dialog
// that picks files, folders or both, as the descriptor says.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JFileChooser

/** What may be chosen: files, folders, or both. */
class FileChooserDescriptor(
  val chooseFiles: Boolean,
  val chooseFolders: Boolean,
  val chooseJars: Boolean,
  val chooseJarsAsFiles: Boolean,
  val chooseJarContents: Boolean,
  val chooseMultiple: Boolean,
)

object FileChooser {
  /** The chosen file, starting in [toSelect] or the project's folder; null when cancelled. */
  @JvmStatic
  fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): VirtualFile? {
    val chooser = JFileChooser(toSelect?.path ?: project?.basePath)
    chooser.fileSelectionMode =
      when {
        descriptor.chooseFiles && descriptor.chooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
        descriptor.chooseFolders -> JFileChooser.DIRECTORIES_ONLY
        else -> JFileChooser.FILES_ONLY
      }
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null
    return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(chooser.selectedFile)
  }
}
