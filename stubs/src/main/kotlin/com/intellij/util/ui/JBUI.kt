// Stand-in for the IntelliJ Platform's UI scaling helpers (com.intellij.util.ui.JBUI): borders
// and sizes in plain pixels, as the stand-in host does not scale.
package com.intellij.util.ui

import javax.swing.BorderFactory
import javax.swing.border.Border

object JBUI {
  /** The colours of the current theme that the plug-in reads. */
  object CurrentTheme {
    object Editor {
      object Tooltip {
        @JvmField val SELECTION_BACKGROUND: java.awt.Color = java.awt.Color(0xD5, 0xE1, 0xFF)
      }
    }
  }

  object Borders {
    @JvmStatic fun empty(): Border = BorderFactory.createEmptyBorder()

    /**
     * The platform scales these pixels for the screen, but here they are used as given.
     */
    @JvmStatic fun empty(topAndBottom: Int, leftAndRight: Int): Border =
      BorderFactory.createEmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)
  }
}
