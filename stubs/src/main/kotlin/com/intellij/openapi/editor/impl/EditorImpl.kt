// Stand-in for the platform's own editor class (com.intellij.openapi.editor.impl.EditorImpl), which
// callers single out to tune its painting; the stand-in host's editor is not one.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import java.awt.Color

/**
 * Abstract here, unlike the platform's concrete class.
 */
abstract class EditorImpl : Editor {
  abstract fun suppressDisposedPainting(suppress: Boolean)

  abstract fun setBackgroundColor(color: Color?)
}
