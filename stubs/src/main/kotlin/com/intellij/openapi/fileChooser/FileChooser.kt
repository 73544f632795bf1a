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
) {
  var title: String? = null
  var extensions: List<String> = emptyList()

  fun withTitle(title: String) = apply { this.title = title }

  /**
   * The description is ignored; the dialog's filter is named by the joined extensions instead.
   */
  fun withExtensionFilter(description: String, vararg extensions: String) = apply { this.extensions = extensions.toList() }
}

object FileChooserDescriptorFactory {
  @JvmStatic fun createMultipleFilesNoJarsDescriptor() = FileChooserDescriptor(true, false, false, false, false, true)

  @JvmStatic fun multiDirs() = FileChooserDescriptor(false, true, false, false, false, true)
}

object FileChooser {
  /** The chosen file, starting in [toSelect] or the project's folder; null when cancelled. */
  @JvmStatic
  fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): VirtualFile? =
    chooseFiles(descriptor, project, toSelect).firstOrNull()

  /** The chosen files (several where the descriptor allows), of its extensions if it names any; none when cancelled. */
  @JvmStatic
  fun chooseFiles(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): Array<VirtualFile> {
    val chooser = JFileChooser(toSelect?.path ?: project?.basePath)
    // Only chooseFiles and chooseFolders steer the dialog; the jar flags are ignored.
    chooser.fileSelectionMode =
      when {
        descriptor.chooseFiles && descriptor.chooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
        descriptor.chooseFolders -> JFileChooser.DIRECTORIES_ONLY
        else -> JFileChooser.FILES_ONLY
      }
    chooser.isMultiSelectionEnabled = descriptor.chooseMultiple
    descriptor.title?.let { chooser.dialogTitle = it }
    if (descriptor.extensions.isNotEmpty()) {
      chooser.fileFilter = javax.swing.filechooser.FileNameExtensionFilter(descriptor.extensions.joinToString(), *descriptor.extensions.toTypedArray())
    }
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return emptyArray()
    val files = if (descriptor.chooseMultiple) chooser.selectedFiles.toList() else listOf(chooser.selectedFile)
    return files.mapNotNull { LocalFileSystem.getInstance().refreshAndFindFileByIoFile(it) }.toTypedArray()
  }
}
