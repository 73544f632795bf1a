/*
 * Shows a confirmation dialog for removing a skill, with one checkbox per install location, and
 * reports the folder paths the user chose. Whether the skill is custom picks the delete or
 * uninstall wording. Checkbox states live in an index-keyed map that both the panel bindings and
 * item listeners write. OK is enabled only while some box is checked. Confirming applies the panel
 * and recomputes the chosen paths.
 */
package com.android.studio.ml.bot.skills.ui.host

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.skills.ui.state.UninstallSkillDialogUiState
import com.android.studio.ml.bot.skills.ui.state.UninstallSkillLocationOptionUiState
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.applyToComponent
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent

internal class UninstallSkillDialog(
  project: Project,
  private val uiState: UninstallSkillDialogUiState,
) : DialogWrapper(project) {
  private val dialogStrings = if (uiState.isCustomSkill) DialogStrings.DELETE else DialogStrings.UNINSTALL
  /**
   * Keys are positions in uiState.locations, seeded from each isSelected flag; for example, [A
   * checked, B unchecked] gives {0: true, 1: false}.
   */
  private val locationSelections = uiState.locations.indices.associateWith { uiState.locations[it].isSelected }.toMutableMap()
  internal lateinit var dialogPanel: DialogPanel
  /**
   * Must stay below locationSelections, because property initializers run in declaration order and
   * this one reads the map.
   */
  var selectedFolderPaths: List<String> = computeSelectedFolderPaths()
    private set

  init {
    title = SmlBundle.message(dialogStrings.titleKey)
    // Set the title before init(), since DialogWrapper.init() builds the UI and calls
    // createCenterPanel, which assigns dialogPanel.
    init()
  }

  override fun createCenterPanel(): JComponent {
    dialogPanel = panel {
      row {
        text(SmlBundle.message(dialogStrings.messageKey, uiState.skillName))
      }
      row {
        text(SmlBundle.message(dialogStrings.locationsHeaderKey))
      }
      uiState.locations.forEachIndexed { index, location ->
        row {
          val checkBox = checkBox(location.label)
            .bindSelected(
              getter = { locationSelections[index] ?: location.isSelected },
              setter = { locationSelections[index] = it },
            )
            .applyToComponent {
              // Track the selection right away so the OK button reflects it before the panel is applied.
              addItemListener {
                locationSelections[index] = isSelected
                updateOkAction()
              }
            }
          location.description?.let { checkBox.comment(it) }
        }
      }
    }
    // Sets the initial OK state, because the item listeners fire only on later changes.
    updateOkAction()
    return dialogPanel
  }

  private fun updateOkAction() {
    // Disables OK when every box is unchecked, so the user cannot confirm removal from no
    // location.
    setOKActionEnabled(locationSelections.values.any { it })
  }

  public override fun doOKAction() {
    // Pushes checkbox states through the bindSelected setters before the paths are rebuilt.
    dialogPanel.apply()
    selectedFolderPaths = computeSelectedFolderPaths()
    super.doOKAction()
  }

  private fun computeSelectedFolderPaths(): List<String> {
    return uiState.locations.mapIndexedNotNull { index, location ->
      location.folderPath.let { if (locationSelections[index] == true) it else null }
    }
  }

  fun showAndGetSelectedFolderPaths(): List<String>? {
    // A null result means the dialog was closed without pressing OK.
    return if (showAndGet()) selectedFolderPaths else null
  }

  private data class DialogStrings(
    val titleKey: String,
    val messageKey: String,
    val locationsHeaderKey: String,
  ) {
    companion object {
      val DELETE = DialogStrings(
        titleKey = "sml.studiobot.skills.delete.dialog.title",
        messageKey = "sml.studiobot.skills.delete.dialog.message",
        locationsHeaderKey = "sml.studiobot.skills.delete.dialog.locations.header",
      )

      val UNINSTALL = DialogStrings(
        titleKey = "sml.studiobot.skills.uninstall.dialog.title",
        messageKey = "sml.studiobot.skills.uninstall.dialog.message",
        locationsHeaderKey = "sml.studiobot.skills.uninstall.dialog.locations.header",
      )
    }
  }
}
