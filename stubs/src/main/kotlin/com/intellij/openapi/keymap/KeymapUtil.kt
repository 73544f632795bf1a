// Stand-in for the platform's keymap helpers (com.intellij.openapi.keymap.KeymapUtil). The stand-in
// host binds no keyboard shortcuts to actions, so an action has no shortcut text; a shortcut's text
// names its keys.
package com.intellij.openapi.keymap

object KeymapUtil {
  @JvmStatic fun getFirstKeyboardShortcutText(actionId: String): String = ""

  @JvmStatic fun getFirstKeyboardShortcutText(action: com.intellij.openapi.actionSystem.AnAction): String = ""

  /** The text of action [actionId]'s shortcut; none in the stand-in host. */
  @JvmStatic fun getShortcutText(actionId: String): String = getFirstKeyboardShortcutText(actionId)

  /** The text of [shortcut]'s keystrokes, such as "Ctrl+Enter". */
  @JvmStatic
  fun getShortcutText(shortcut: com.intellij.openapi.actionSystem.KeyboardShortcut): String =
    listOfNotNull(shortcut.firstKeyStroke, shortcut.secondKeyStroke).joinToString(", ") { stroke ->
      listOf(java.awt.event.InputEvent.getModifiersExText(stroke.modifiers), java.awt.event.KeyEvent.getKeyText(stroke.keyCode)).filter { it.isNotEmpty() }.joinToString("+")
    }
}
