// Stand-in for the platform's actions with their own toolbar component
// (com.intellij.openapi.actionSystem.ex.CustomComponentAction).
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.Presentation
import javax.swing.JComponent

interface CustomComponentAction {
  /** The component that stands for the action in a toolbar at [place]. */
  fun createCustomComponent(presentation: Presentation, place: String): JComponent
}
