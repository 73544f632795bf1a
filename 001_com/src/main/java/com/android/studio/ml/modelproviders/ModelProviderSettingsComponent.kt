/*
 * Assembles the provider settings page, where one ListTableModel feeds both the left list with its
 * add/remove toolbar and the right-hand editing form, placed side by side in a splitter. The info
 * panel is built before the group panel because the group panel's focus callbacks call into it.
 * The init block runs after all property initializers, so both panels exist when the layout is
 * assembled. Callers load rows with reset, delegate isModified and apply to the form, and use the
 * select-or-add helpers to focus an existing row or create one.
 */
package com.android.studio.ml.modelproviders

import com.android.studio.ml.modelproviders.data.ProviderData.RemoteProviderData
import com.android.studio.ml.modelproviders.data.ProviderData.RemoteProviderData.ApiSchema
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.modelproviders.data.ValidationDetails
import com.android.studio.ml.modelproviders.providerinfo.ModelProviderInfoPanel
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.Splitter
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.table.TableView
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.ListTableModel
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants

class ModelProviderSettingsComponent(
  disposable: Disposable,
  project: Project,
  onProviderSelected: (ProviderDetails) -> Unit = {},
) {
  private val mainPanel: JPanel = JPanel(BorderLayout())
  internal val modelProviders =
    ListTableModel<ProviderDetails>(ProviderDetailsColumns())

  internal val linkTable =
    TableView(modelProviders).apply {
      // The model has just been created empty, so this selection does nothing at construction, and
      // reset chooses the selection later.
      if (rowCount > 0) setRowSelectionInterval(0, 0)
      tableHeader = null
      fillsViewportHeight = true
      showGrid = false
    }

  private var modelProviderInfoPanel: ModelProviderInfoPanel =
    ModelProviderInfoPanel(
      project,
      disposable,
      linkTable,
      modelProviders,
      onProviderSelected,
    )

  private var modelManagerPanel =
    ModelProviderGroupPanel(
      linkTable,
      modelProviders,
      { modelProviderInfoPanel.requestFocusOnProviderName() },
      { modelProviderInfoPanel.requestFocusOnApiKey() },
    )
  // The form is obtained once, so isModified and apply both act on this same DialogPanel instance.
  private var modelInfoPanel: DialogPanel = modelProviderInfoPanel.getPanel()

  val state: List<ProviderDetails>
    get() = modelProviders.items

  // Declared without an initializer and assigned in the init block, which Kotlin allows for a val.
  private val centralSplitter: Splitter

  fun getPanel(): JComponent {
    return mainPanel
  }

  fun isModified(): Boolean {
    return modelInfoPanel.isModified()
  }

  fun apply() {
    modelInfoPanel.apply()
  }

  // Out-of-range indices, including -1 and any index on an empty table, are ignored and leave the
  // selection unchanged.
  fun setRowFocus(rowToSelect: Int) {
    if (rowToSelect in 0..<linkTable.rowCount) {
      linkTable.setRowSelectionInterval(rowToSelect, rowToSelect)
    }
  }

  fun handleValidationErrors(validationDetails: ValidationDetails) {
    setRowFocus(validationDetails.providerIndex)
    modelProviderInfoPanel.focusOnError(validationDetails)
  }

  // Keeps the previous selection index when it still fits the new list and otherwise selects row
  // 0. For example, with row 4 selected, a new list of 3 rows selects row 0.
  fun reset(uiState: List<ProviderDetails>) {
    val previouslySelectedRow = linkTable.selectedRow
    modelProviders.items = uiState
    if (linkTable.rowCount > 0) {
      val rowToSelect =
        if (previouslySelectedRow in 0..<modelProviders.rowCount) {
          previouslySelectedRow
        } else {
          0
        }
      setRowFocus(rowToSelect)
    }
  }

  fun addProvider(providerType: ProviderType) {
    modelManagerPanel.addModelProviderAction(providerType)
  }

  // Matches on schema alone and selects the first remote provider with that schema. Otherwise it
  // adds a remote row named after the schema, using the schema's default URL.
  fun selectOrAddRemoteProvider(schema: ApiSchema) {
    val existingProviderIndex =
      modelProviders.items.indexOfFirst {
        val providerData = it.providerData
        (providerData is RemoteProviderData) && (providerData.schema == schema)
      }
    if (existingProviderIndex != -1) {
      setRowFocus(existingProviderIndex)
    } else {
      modelManagerPanel.addRemoteModelProviderAction(
        schema,
        schema.description,
        schema.defaultUrl,
      )
    }
  }

  fun selectOrAddProvider(providerType: ProviderType) {
    val existingProviderIndex =
      modelProviders.items.indexOfFirst { it.providerType == providerType }
    if (existingProviderIndex != -1) {
      setRowFocus(existingProviderIndex)
    } else {
      addProvider(providerType)
    }
  }

  fun selectProviderWithGivenProviderUUID(providerUUID: String?) {
    // Fall back to the first row when no provider matches
    val existingProviderIndex =
      modelProviders.items.indexOfFirst { it.providerUUID == providerUUID }
    // A null UUID matches only a provider whose providerUUID is also null, and anything unmatched
    // falls back to row 0.
    val providerIndexToFocus = if (existingProviderIndex != -1) existingProviderIndex else 0
    setRowFocus(providerIndexToFocus)
  }

  init {
    // Create left pane: model manager (add/remove controls)
    val leftWrapper =
      ScrollPaneFactory.createScrollPane(
        modelManagerPanel.getPanel(),
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER,
      )
    leftWrapper.border = JBUI.Borders.empty()

    // Create right pane: model info (editable form)
    val rightWrapper =
      ScrollPaneFactory.createScrollPane(
        modelInfoPanel,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER,
      )
    rightWrapper.border = JBUI.Borders.empty()

    val centerPanel = JPanel(BorderLayout())
    centralSplitter =
      Splitter(
        false, // side-by-side layout
        0.25f, // proportion of left panel
      )
    centralSplitter.setFirstComponent(leftWrapper) // left panel: model manager
    centralSplitter.setSecondComponent(rightWrapper) // right panel: model info

    centerPanel.add(centralSplitter, BorderLayout.CENTER)
    mainPanel.add(centerPanel, BorderLayout.CENTER)
    mainPanel.preferredSize = Dimension(600, 600)
  }
}
