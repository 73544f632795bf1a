package com.android.studio.ml.modelproviders.providerinfo

import com.android.studio.ml.modelproviders.contract.ModelProviderSettingsConfiguration
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ValidationDetails
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.JBColor
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.table.TableView
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.ListTableModel
import javax.swing.BorderFactory
import javax.swing.border.LineBorder

/** The **Model Provider> Info** panel in the STudio AI Model Provider Settings dialog. */
internal class ModelProviderInfoPanel(
  private val project: Project,
  private val disposable: Disposable,
  private val linkTable: TableView<ProviderDetails>,
  private val modelProviders: ListTableModel<ProviderDetails>,
  private val onProviderSelected: (ProviderDetails) -> Unit = {},
) {

  // Only configurations whose isApplicable() is true at construction are kept; the list is built
  // once, so later changes in applicability are not picked up.
  internal val configurations = ModelProviderSettingsConfiguration.modelProviderSettingsConfigurations()
    .filter { it.isApplicable() }
    .map {
      // Both callbacks read the table selection when invoked, not when built, and treat an
      // out-of-range index (such as -1 for no selection) as no provider, returning null or firing
      // no update.
      it.providerInfoUiConfiguration(
        getCurrentProvider = {
          val selected = linkTable.selectedRow
          if (selected in 0..<modelProviders.rowCount) modelProviders.getItem(selected) else null },
        refreshParentUi = {
          val selected = linkTable.selectedRow
          if (selected in 0..<modelProviders.rowCount) modelProviders.fireTableRowsUpdated(selected, selected)
        },
        project = project,
        disposable = disposable
      )
    }

  /**
   * Returns the panel that contains the **Model Provider> Info** panel in the STudio AI Model
   * Provider Settings dialog.
   */
  fun getPanel(): DialogPanel {
    return panel {
      configurations.forEach { it.setupUi(this) }

      // Every configuration is refreshed even with no valid selection, so each one must handle a
      // null provider; onProviderSelected only fires for a row inside the model.
      val updatePanelContents = {
        configurations.forEach { it.update() }
        val selected = linkTable.selectedRow
        if (selected in 0..<modelProviders.rowCount) {
          val provider = modelProviders.getItem(selected)
          onProviderSelected(provider)
        }
      }

      // Update panel contents when the provider selection changes.
      linkTable.selectionModel.addListSelectionListener { updatePanelContents() }
      // Runs once while building so the panel reflects the current selection before any selection
      // event arrives.
      updatePanelContents()
    }.apply {
      // The 1px line border sits outside the 13/15 empty padding, so content is inset from the
      // drawn line.
      this.border =
        BorderFactory.createCompoundBorder(LineBorder(JBColor.border(), 1), JBUI.Borders.empty(13, 15))
    }
  }

  /** Requests focus on the provider name field in the **Model Provider> Info** panel. */
  fun requestFocusOnProviderName() {
    configurations.forEach { it.requestFocusOnProviderName() }
  }

  /** Requests focus on the api key field in the **Model Provider> Info** panel. */
  fun requestFocusOnApiKey() {
    configurations.forEach { it.requestFocusOnApiKey() }
  }

  /** Requests focus on the field where error was reported during validation. */
  fun focusOnError(validationDetails: ValidationDetails) {
    // Every configuration receives the details; each decides whether the error refers to one of
    // its fields.
    configurations.forEach { it.requestFocusOnErrorField(validationDetails) }
  }
}
