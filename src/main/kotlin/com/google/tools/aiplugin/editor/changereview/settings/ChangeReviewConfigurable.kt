/*
 * Swing settings page bound to ChangeReviewSettings. The combo box holds model ids plus a sentinel
 * entry for the chat's model. Its renderer swaps each id for the display name gathered in
 * createComponent, and shows the raw string when no name is known. createComponent fills the items
 * before calling reset, so the stored id can be selected. apply writes all three fields in one
 * settings update.
 */
package com.google.tools.aiplugin.editor.changereview.settings

import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.agentsdk.models.ModelId
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.ListCellRenderer

/** The "Change Review" settings page: the review's model (listed by name, as the chat's picker does) and the custom review instructions. */
class ChangeReviewConfigurable : Configurable {
  private val settings = ChangeReviewSettings.getInstance()
  private val enabled = JCheckBox("Add custom instructions to each review")
  private val instructions = JTextArea(8, 60).apply { lineWrap = true; wrapStyleWord = true }
  private val names = mutableMapOf<String, String>()
  /**
   * Wraps the default renderer so only the shown text changes. The sentinel has no name entry, so
   * it is shown as is.
   */
  private val model = JComboBox<String>().apply { val plain = renderer; renderer = ListCellRenderer { list, id, index, selected, focused -> plain.getListCellRendererComponent(list, names[id] ?: id, index, selected, focused) } }

  override fun getDisplayName(): String = DISPLAY_NAME

  override fun createComponent(): JComponent {
    model.addItem(CHAT_MODEL)
    ModelApiProvider.getModels().forEach { val id = ModelId.getId(it.config).toString(); names[id] = it.config.modelDisplayName; model.addItem(id) }
    reset()
    val form = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    form.add(JPanel(BorderLayout()).apply { add(JLabel("Model: "), BorderLayout.WEST); add(model) })
    form.add(Box.createVerticalStrut(8))
    form.add(enabled)
    form.add(JScrollPane(instructions))
    return JPanel(BorderLayout()).apply { add(form, BorderLayout.NORTH) }
  }

  /**
   * The sentinel maps to null, which the settings read as using the chat's model.
   */
  private fun selectedModel(): String? = (model.selectedItem as String?)?.takeIf { it != CHAT_MODEL }

  /**
   * Compares all three controls with the values the settings flows currently publish.
   */
  override fun isModified(): Boolean =
    enabled.isSelected != settings.customInstructionsEnabled.value ||
      instructions.text != settings.customInstructions.value ||
      selectedModel() != settings.modelId.value

  override fun apply() {
    // One update call, so the flows publish once with all three values.
    settings.update {
      customInstructionsEnabled = enabled.isSelected
      customInstructions = instructions.text
      modelId = selectedModel()
    }
  }

  override fun reset() {
    enabled.isSelected = settings.customInstructionsEnabled.value
    instructions.text = settings.customInstructions.value
    // A null stored model selects the sentinel.
    model.selectedItem = settings.modelId.value ?: CHAT_MODEL
  }

  companion object {
    const val DISPLAY_NAME = "Change Review"
    private const val CHAT_MODEL = "The chat's model"

    fun isSettingsVisible(): Boolean = true

    fun openSettings(project: Project) = ShowSettingsUtil.getInstance().showSettingsDialog(project, DISPLAY_NAME)
  }
}
