/*
 * Passes the given folder to the UI model, and again whenever a different file is supplied.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.intellij.openapi.vfs.VirtualFile

@Composable
internal fun ImportProjectEntry.SelectFolder(virtualFile: VirtualFile) {
  LaunchedEffect(virtualFile) { uiModel.onFolderSelected(virtualFile) }
}
