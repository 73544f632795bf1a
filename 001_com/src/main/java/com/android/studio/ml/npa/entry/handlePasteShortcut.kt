/*
 * Handles a paste keystroke by reading the clipboard and passing acceptable contents to
 * handleTransferable, the same path that drag-and-drop drops take.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.key.KeyEvent
import com.android.studio.ml.bot.isPasteShortcutPressed
import com.intellij.openapi.ide.CopyPasteManager
import kotlinx.coroutines.CoroutineScope

/** Handles the paste shortcut for pasting files. */
@OptIn(ExperimentalComposeUiApi::class)
internal fun ImportProjectEntry.handlePasteShortcut(
    event: KeyEvent,
    scope: CoroutineScope,
): Boolean {
  // Every early false return reports the key event as not handled.
  if (!isPasteShortcutPressed(event)) return false

  val contents = CopyPasteManager.getInstance().contents ?: return false
  if (!canDropOrPaste(contents)) return false

  return handleTransferable(contents, uiModel, scope)
}
