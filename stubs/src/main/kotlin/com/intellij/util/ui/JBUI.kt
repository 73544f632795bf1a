// Stand-in for the IntelliJ Platform's UI scaling helpers (com.intellij.util.ui.JBUI): borders
// and sizes in plain pixels, as the stand-in host does not scale.
package com.intellij.util.ui

import javax.swing.BorderFactory
import javax.swing.border.Border

object JBUI {
  object Borders {
    @JvmStatic fun empty(): Border = BorderFactory.createEmptyBorder()

    @JvmStatic fun empty(topAndBottom: Int, leftAndRight: Int): Border =
      BorderFactory.createEmptyBorder(topAndBottom, leftAndRight, topAndBottom, leftAndRight)
  }
}
