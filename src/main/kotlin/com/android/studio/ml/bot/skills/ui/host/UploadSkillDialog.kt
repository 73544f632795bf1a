/*
 * A modal dialog that shows the chosen source path and one radio button for each scope option.
 * selectedScope follows the last clicked button. showAndGetScope returns it only when the user
 * confirms with OK.
 */
package com.android.studio.ml.bot.skills.ui.host

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.skills.ui.state.SkillScopeType
import com.android.studio.ml.bot.skills.ui.state.UploadSkillDialogUiState
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.applyToComponent
import com.intellij.ui.dsl.builder.panel
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JRadioButton

/** Asks where an uploaded skill goes: one radio button a scope, the initial one chosen. */
internal class UploadSkillDialog(project: Project, private val uiState: UploadSkillDialogUiState) : DialogWrapper(project) {
  /**
   * Starts at initialScope, so confirming without a click returns that scope.
   */
  private var selectedScope: SkillScopeType = uiState.initialScope

  init {
    title = SmlBundle.message("sml.studiobot.skills.upload.dialog.title")
    // DialogWrapper's init builds the content through createCenterPanel, so it runs after uiState
    // and selectedScope are set.
    init()
  }

  override fun createCenterPanel(): JComponent {
    // Makes the radio buttons exclusive, so only one scope is checked at a time.
    val group = ButtonGroup()
    return panel {
      row { text(SmlBundle.message("sml.studiobot.skills.upload.dialog.message", uiState.sourcePathDisplay)) }
      uiState.options.forEach { option ->
        row {
          // Starts checked when its type is the current selection, and sets the selection when
          // clicked.
          val button = cell(JRadioButton(option.title, option.type == selectedScope)).applyToComponent { addActionListener { selectedScope = option.type } }
          group.add(button.component)
          // Shows the option's description under the button, but only when there is one.
          option.description?.let { button.comment(it) }
        }
      }
    }
  }

  /** The chosen scope, or null when cancelled. */
  fun showAndGetScope(): SkillScopeType? = if (showAndGet()) selectedScope else null
}
