// Stand-in for the IntelliJ Platform's basic colour keys (com.intellij.openapi.editor.HighlighterColors):
// NO_HIGHLIGHTING marks text drawn in the editor's plain colour.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.TextAttributesKey

object HighlighterColors {
  @JvmField val NO_HIGHLIGHTING = TextAttributesKey.createTextAttributesKey("NO_HIGHLIGHTING")
}
