/*
 * Opens empty, starts loading licences in a Swing-bound scope and fills the list when the answer
 * arrives, showing a loading, error or none message above it. OK is enabled only while a row is
 * selected. showAndGetSelection blocks on the modal dialog, cancels the loading scope afterwards
 * and then reads the selection.
 */
package com.android.studio.ml.backends.baicode.settings

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.backends.baicode.BaicodeEndpoint
import com.android.studio.ml.bot.configuration.LicenseDetails
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import java.awt.BorderLayout
import java.util.concurrent.CancellationException
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

/** Lists the account's enterprise licences, as the licence server gives them, to pick one; OK closes with the picked one. */
class GeminiLicenseSelectionDialog(project: Project, private val current: LicenseDetails?) : DialogWrapper(project) {
  /**
   * Not tied to the dialog's disposal; showAndGetSelection cancels it once the dialog closes.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
  private val licenses = DefaultListModel<LicenseDetails>()
  private val list = JList(licenses)
  private val status = JLabel(SmlBundle.message("sml.studiobot.enterprise.license.selection.loading"))

  init {
    title = SmlBundle.message("sml.studiobot.enterprise.license.selection.title")
    list.cellRenderer = object : DefaultListCellRenderer() {
      // Each row reads tier - id (region), for example Standard - my-proj (us-central1).
      override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focused: Boolean) =
        super.getListCellRendererComponent(list, (value as? LicenseDetails)?.let { "${it.tierDisplayName} - ${it.licenseId} (${it.region})" }, index, selected, focused)
    }
    list.addListSelectionListener { setOKActionEnabled(list.selectedValue != null) }
    // DialogWrapper builds its panel here, so the title must be set before this call and the OK
    // state after it.
    init()
    // Disabled until a licence is selected; the listener above turns it on.
    setOKActionEnabled(false)
    scope.launch { load() }
  }

  private suspend fun load() {
    val fetched =
      try {
        BaicodeEndpoint.getInstance().fetchLicenses()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        status.text = SmlBundle.message("sml.studiobot.enterprise.license.selection.error", e.message ?: e.javaClass.simpleName)
        return
      }
    // A null answer, which the endpoint gives when the server refuses with 403, is treated as no
    // licences.
    fetched.orEmpty().forEach {
      // The licence id is the licence's project id, and missing fields become empty strings.
      licenses.addElement(LicenseDetails(licenseId = it.projectId.orEmpty(), tierId = it.userTier.orEmpty(), tierDisplayName = it.tierDisplayName.orEmpty(), region = it.location.orEmpty()))
    }
    // Preselects the current licence if an equal entry is listed, which also enables OK. When
    // current is null, nothing is selected.
    list.setSelectedValue(current, true)
    // A space keeps the label's height once loading is done.
    status.text = if (licenses.isEmpty) SmlBundle.message("sml.studiobot.enterprise.license.selection.none") else " "
  }

  override fun createCenterPanel(): JComponent =
    JPanel(BorderLayout()).apply {
      add(status, BorderLayout.NORTH)
      add(JScrollPane(list), BorderLayout.CENTER)
    }

  companion object {
    /** Shows the dialog; the picked licence, or null when none was picked. */
    fun showAndGetSelection(project: Project, current: LicenseDetails?): LicenseDetails? {
      val dialog = GeminiLicenseSelectionDialog(project, current)
      val ok = dialog.showAndGet()
      // showAndGet is modal and returns only after the dialog closes, so a load still running is
      // stopped here.
      dialog.scope.cancel()
      return if (ok) dialog.list.selectedValue else null
    }
  }
}
