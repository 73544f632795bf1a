// Stand-in for the IntelliJ Platform's highlight severity (com.intellij.lang.annotation.HighlightSeverity):
// a named level; higher values rank above lower ones.
package com.intellij.lang.annotation

/**
 * Only INFORMATION is defined here; the platform's class also defines WARNING and ERROR and is
 * Comparable.
 */
class HighlightSeverity(val myName: String, val myVal: Int) {
  override fun toString(): String = myName

  companion object {
    @JvmField val INFORMATION = HighlightSeverity("INFORMATION", 10)
  }
}
