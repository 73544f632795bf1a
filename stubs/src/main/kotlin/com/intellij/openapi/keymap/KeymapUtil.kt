// Stand-in for the platform's keymap helpers (com.intellij.openapi.keymap.KeymapUtil). The stand-in
// host binds no keyboard shortcuts to actions, so an action has no shortcut text.
package com.intellij.openapi.keymap

object KeymapUtil {
  @JvmStatic fun getFirstKeyboardShortcutText(actionId: String): String = ""
}
