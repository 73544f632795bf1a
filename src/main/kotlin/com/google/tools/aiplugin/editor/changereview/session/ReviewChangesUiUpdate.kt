/*
 * Opens a starting review's file in an editor tab. openFile with focusEditor set to false leaves
 * the focus where it is.
 */
package com.google.tools.aiplugin.editor.changereview.session

import com.intellij.openapi.fileEditor.FileEditorManager
import kotlinx.coroutines.CoroutineScope

/** Shows a starting review: opens its review file in an editor tab, which follows the review's store. */
internal class ReviewChangesUiUpdate(private val launcher: ChangeReviewLauncherImpl, private val store: ChangeReviewStore) {
  operator fun invoke(scope: CoroutineScope) {
    FileEditorManager.getInstance(launcher.project).openFile(store.virtualFile, false)
  }
}
