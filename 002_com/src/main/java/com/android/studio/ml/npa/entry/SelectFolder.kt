/*
 * Hands the chosen folder to the UI model's folder-selection handler.
 */
package com.android.studio.ml.npa.entry

import com.intellij.openapi.vfs.VirtualFile

internal suspend fun ImportProjectEntry.selectFolder(file: VirtualFile) {
  uiModel.onFolderSelected(file)
}
