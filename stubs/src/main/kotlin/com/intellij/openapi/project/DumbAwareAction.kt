// Stand-in for the IntelliJ Platform's DumbAwareAction (com.intellij.openapi.project): an action
// that may run while indexes are built.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction
import java.util.function.Supplier

abstract class DumbAwareAction(text: String? = null, description: String? = null, icon: javax.swing.Icon? = null) : AnAction(text, description, icon), DumbAware {
  /**
   * Reads the text once, where the platform keeps the Supplier.
   */
  constructor(text: Supplier<String>) : this(text.get())
}
