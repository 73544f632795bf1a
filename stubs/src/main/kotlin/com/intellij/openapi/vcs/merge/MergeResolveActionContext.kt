// Stand-in for the platform's merge dialog context (com.intellij.openapi.vcs.merge): the files it
// offers and the dialog to close. The stand-in host has no merge dialog, so no action gets one.
package com.intellij.openapi.vcs.merge

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class MergeResolveActionContext(val project: Project, val selectionHintFiles: List<VirtualFile>?, private val closeUi: () -> Unit) {
  val isContextValid: Boolean
    get() = !project.isDisposed

  fun closeSourceUi() = closeUi()

  companion object {
    @JvmField val KEY: DataKey<MergeResolveActionContext> = DataKey.create("MergeResolveActionContext")
  }
}
