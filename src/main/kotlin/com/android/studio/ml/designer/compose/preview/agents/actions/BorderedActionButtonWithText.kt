/*
 * Draws an action button with its text inside button-like framing.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import java.awt.Color
import java.awt.Dimension
import javax.swing.BorderFactory

/** A toolbar button with the action's icon and text inside a thin border, so it reads as a button in the issue panel. */
class BorderedActionButtonWithText(action: AnAction, presentation: Presentation, place: String) :
  ActionButtonWithText(action, presentation, place, Dimension(0, 24)) {
  init {
    // The minimum size is 24 pixels high with no minimum width. The border is a one-pixel gray
    // line around padding of 2 pixels above and below and 6 at each side.
    border = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(2, 6, 2, 6))
  }
}
