/*
 * Builds the toolbar-decorated provider list for the settings page and edits the table model it
 * shares with the caller in place. Adding appends a row, selects it and runs a focus callback so
 * the new entry can be edited at once. Removing asks for confirmation and is refused while any
 * selected row has a system provider type.
 */
package com.android.studio.ml.modelproviders

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderData.RemoteProviderData.ApiSchema
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.Messages
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.table.JBTable
import com.intellij.ui.table.TableView
import com.intellij.util.ui.ListTableModel
import javax.swing.JPanel

internal class ModelProviderGroupPanel(
  private val linkTable: TableView<ProviderDetails>,
  private val modelProviders: ListTableModel<ProviderDetails>,
  private val requestFocusOnProviderName: () -> Unit,
  private val requestFocusOnApiKey: () -> Unit,
) {
  /**
   * A popup add group offering local and remote providers replaces the standard add button, the
   * remove button is enabled only while no system-provider row is selected, and up/down reordering
   * is disabled.
   */
  fun getPanel(): JPanel {
    val localModelProviderAction =
      object :
        DumbAwareAction(SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.addLocalModelProviderAction")) {
        override fun actionPerformed(e: AnActionEvent) {
          addModelProviderAction(ProviderType.LOCAL)
        }
      }

    val remoteModelProviderAction =
      object :
        DumbAwareAction(SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.addRemoteModelProviderAction")) {
        override fun actionPerformed(e: AnActionEvent) {
          addModelProviderAction(ProviderType.REMOTE)
        }
      }

    val addGroup =
      DefaultActionGroup(listOf(localModelProviderAction, remoteModelProviderAction)).apply {
        // A popup group makes the add button open a menu of the two actions rather than showing
        // them as separate buttons.
        templatePresentation.isPopupGroup = true
        templatePresentation.icon = AllIcons.General.Add
        templatePresentation.text =
          SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.addButton")
      }
    val decorator =
      ToolbarDecorator.createDecorator(linkTable)
        .disableAddAction()
        .addExtraAction(addGroup)
        .setRemoveAction { removeModelProviders(linkTable, modelProviders) }
        .setRemoveActionUpdater { !ifDefaultProviderRowsSelected() }
        .disableUpAction()
        .disableDownAction()

    // Toolbar buttons are ordered by these texts, so add comes before remove.
    return decorator
      .setButtonComparator(
        SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.addButton"),
        SmlBundle.message("sml.studiobot.settings.modelProviders.addModelProvider.removeButton"),
      )
      .createPanel()
  }

  /**
   * Tries the name with the placeholder stripped first, then the suffixes " 1" to " 99", comparing
   * exactly against existing descriptions. For example, with "New provider" and "New provider 1"
   * taken, "New provider{0}" yields "New provider 2". If every candidate is taken, the bare name
   * is returned regardless.
   */
  internal fun uniqueNameCandidate(name: String): String {
    val placeHolder = "{0}"
    var nameCandidate = name.replace(placeHolder, "")
    val existingNames = modelProviders.items.map { it.description }.toSet()

    if (nameCandidate !in existingNames) return nameCandidate

    for (i in 1..99) {
      nameCandidate = name.replace(placeHolder, " $i")

      if (nameCandidate !in existingNames) return nameCandidate
    }
    return name.replace(placeHolder, "")
  }

  internal fun addModelProviderAction(providerType: ProviderType) {
    val uniqueName = uniqueNameCandidate("New provider{0}")
    // Only LOCAL and REMOTE get default data, so any other type yields a row with null
    // providerData.
    val data =
      when (providerType) {
        ProviderType.LOCAL -> ProviderData.LocalProviderData()
        ProviderType.REMOTE -> ProviderData.RemoteProviderData()
        else -> null
      }

    val providerDetails =
      ProviderDetails(
        description = uniqueName,
        providerType = providerType,
        providerData = data,
      )

    // The row count before addRow is the index that the appended row will occupy.
    val newRowIndex = modelProviders.rowCount
    modelProviders.addRow(providerDetails)
    linkTable.setRowSelectionInterval(newRowIndex, newRowIndex)
    requestFocusOnProviderName()
  }

  /**
   * Uses the caller's description and URL as given, without the uniqueness step, and moves focus
   * to the API key field instead of the name.
   */
  internal fun addRemoteModelProviderAction(
    schema: ApiSchema,
    description: String,
    url: String,
  ) {
    val providerDetails =
      ProviderDetails(
        description = description,
        providerType = ProviderType.REMOTE,
        providerData = ProviderData.RemoteProviderData(url = url, schema = schema),
      )
    val newRowIndex = modelProviders.rowCount
    modelProviders.addRow(providerDetails)
    linkTable.setRowSelectionInterval(newRowIndex, newRowIndex)
    requestFocusOnApiKey()
  }

  /**
   * These parameters shadow the fields of the same names, but the system-provider guard still
   * reads the fields.
   */
  internal fun removeModelProviders(
    linkTable: JBTable,
    modelProviders: ListTableModel<ProviderDetails>,
  ) {
    if (ifDefaultProviderRowsSelected()) return
    val result =
      Messages.showOkCancelDialog(
        SmlBundle.message("sml.studiobot.settings.modelProviders.removemodelprovider.description"),
        SmlBundle.message("sml.studiobot.settings.modelProviders.removemodelprovider.title"),
        SmlBundle.message("sml.studiobot.settings.modelProviders.removemodelprovider.ok"),
        SmlBundle.message("sml.studiobot.settings.modelProviders.removemodelprovider.cancel"),
        AllIcons.General.Warning,
      )
    if (result == Messages.OK) {
      val selectedRows = linkTable.selectedRows
      // Removing from the highest index down keeps the lower indices valid. For example, selected
      // rows 1 and 3 remove row 3 and then row 1, whereas ascending order would shift the old row
      // 3 to index 2 first.
      selectedRows.sortedDescending().forEach { row ->
        if (row >= 0 && row < modelProviders.rowCount) {
          modelProviders.removeRow(row)
        }
      }
      // Selects the last remaining row, or leaves nothing selected when the table is now empty.
      if (modelProviders.rowCount > 0) {
        val newSelection = modelProviders.rowCount - 1
        linkTable.setRowSelectionInterval(newSelection, newSelection)
      }
    }
  }

  /**
   * True if any in-range selected row has a type listed by ProviderType.systemProviderType(). This
   * check both disables the remove button and aborts removal.
   */
  internal fun ifDefaultProviderRowsSelected(): Boolean {
    val selectedRows = linkTable.selectedRows
    return selectedRows.any { row ->
      row >= 0 &&
        row < modelProviders.rowCount &&
        (ProviderType.systemProviderType().contains(
          modelProviders.getItem(row).providerType
        ))
    }
  }
}
