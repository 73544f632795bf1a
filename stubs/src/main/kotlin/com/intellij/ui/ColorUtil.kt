// Stand-in for the platform's colour helpers (com.intellij.ui.ColorUtil): mixing two colours.
package com.intellij.ui

import java.awt.Color

object ColorUtil {
  /** [c1] moved toward [c2] by [balance] (0 keeps [c1], 1 gives [c2]). */
  @JvmStatic
  fun mix(c1: Color, c2: Color, balance: Double): Color {
    val b = balance.coerceIn(0.0, 1.0)
    fun channel(a: Int, z: Int) = (a + (z - a) * b).toInt()
    return Color(channel(c1.red, c2.red), channel(c1.green, c2.green), channel(c1.blue, c2.blue), channel(c1.alpha, c2.alpha))
  }
}
