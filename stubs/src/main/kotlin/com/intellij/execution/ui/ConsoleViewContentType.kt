// Stand-in for the platform's console text kinds (com.intellij.execution.ui.ConsoleViewContentType): normal
// output and error output.
package com.intellij.execution.ui

class ConsoleViewContentType private constructor(private val name: String) {
  override fun toString(): String = name

  companion object {
    @JvmField val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT")
    @JvmField val ERROR_OUTPUT = ConsoleViewContentType("ERROR_OUTPUT")
  }
}
