// Stand-in for the platform's hint colours (com.intellij.codeInsight.hint.HintUtil).
package com.intellij.codeInsight.hint

import java.awt.Color

object HintUtil {
  /**
   * A fixed colour in this stub, where the platform's error colour follows the current theme.
   */
  @JvmStatic fun getErrorColor(): Color = Color(0xFF, 0xDC, 0xDC)
}
