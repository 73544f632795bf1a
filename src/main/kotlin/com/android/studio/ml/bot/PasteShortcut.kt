package com.android.studio.ml.bot

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Whether [event] presses the paste shortcut: Ctrl+V (Cmd+V on a Mac) or Shift+Insert. */
fun isPasteShortcutPressed(event: KeyEvent): Boolean =
  event.type == KeyEventType.KeyDown &&
    ((event.key == Key.V && (event.isCtrlPressed || event.isMetaPressed)) || (event.key == Key.Insert && event.isShiftPressed))
