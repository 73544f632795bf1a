/*
 * Provider-type configuration for models served on a local port, together with its settings form.
 * setupUi builds the form's rows once, and they show only while the selected provider is LOCAL.
 * update copies the provider into the fields under an updating flag, so the fields' listeners do
 * not write back. Edits to the name and port are written to the provider later on the UI thread.
 * The refresh button fetches models off the UI thread through fetchModels and merges them into the
 * provider's model list on Main.
 */
package com.android.studio.ml.modelproviders.local

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.backends.local.LocalModelApiBuilder
import com.android.studio.ml.modelproviders.contract.ModelProviderSettingsConfiguration
import com.android.studio.ml.modelproviders.data.ModelDetails
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderSettings
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.modelproviders.data.ValidationDetails
import com.android.studio.ml.modelproviders.data.ValidationError
import com.android.studio.ml.modelproviders.providerinfo.ModelProviderInfoConfiguration
import com.android.studio.ml.modelproviders.providerinfo.ReleaseDateColumn
import com.android.studio.ml.util.applicationScope
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ListTableModel
import icons.SmlIcons
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Providers of models served on this machine (Ollama, LM Studio), reached on a port. */
class LocalModelProviderSettings : ModelProviderSettingsConfiguration {
  override val supportedProviderType: ProviderType = ProviderType.LOCAL

  override val icon: Icon = SmlIcons.AiActionProvider

  override fun providerInfoUiConfiguration(
    getCurrentProvider: () -> ProviderDetails?,
    refreshParentUi: () -> Unit,
    project: Project,
    disposable: Disposable,
  ): ModelProviderInfoConfiguration = LocalProviderInfoPanel(this, getCurrentProvider, refreshParentUi)

  override suspend fun fetchModels(providerDetails: ProviderDetails): Result<List<ModelDetails>> {
    // The fetch fails before any request when providerData is not LocalProviderData or the port is
    // not an integer. Example: "8080" passes and "80a" fails.
    val port = (providerDetails.providerData as? ProviderData.LocalProviderData)?.port?.toIntOrNull()
      ?: return Result.failure(IllegalArgumentException(SmlBundle.message("sml.studiobot.settings.modelProviders.local.error.port")))
    // Any exception from the fetch becomes a failed Result, which refreshModels shows as status
    // text.
    return runCatching { LocalModelApiBuilder.fetchModels(port) }
  }

  /**
   * Only LOCAL providers are refreshed.
   */
  override fun shouldRefreshModels(providerDetails: ProviderDetails): Boolean = providerDetails.providerType == ProviderType.LOCAL

  /**
   * Matches the tag against LocalProviderData's simple class name, and any other tag gives null.
   */
  override fun canHandleProviderSettingsTag(tag: String): Class<out ProviderSettings>? =
    ProviderData.LocalProviderData::class.java.takeIf { tag == it.simpleName }
}

/** The form of a local provider: its name, its port, and its models, each of which can be enabled. */
internal class LocalProviderInfoPanel(
  private val settings: LocalModelProviderSettings,
  private val getCurrentProvider: () -> ProviderDetails?,
  private val refreshParentUi: () -> Unit,
) : ModelProviderInfoConfiguration {
  private val nameField = JTextField(24)
  private val portField = JTextField(8)
  private val status = JLabel(" ")
  private val models = ListTableModel(EnabledColumn(), NameColumn(), ContextLengthColumn(), CapabilitiesColumn(), ReleaseDateColumn())
  /**
   * Kept so update can show or hide all of this form's rows together.
   */
  private val rows = mutableListOf<Row>()
  /**
   * Set while update fills the fields, because setting their text fires the document listeners.
   */
  private var updating = false

  override fun setupUi(panel: Panel) {
    rows += panel.row(SmlBundle.message("sml.studiobot.settings.modelProviders.local.name")) { cell(nameField) }
    rows += panel.row(SmlBundle.message("sml.studiobot.settings.modelProviders.local.port")) {
      cell(portField)
      button(SmlBundle.message("sml.studiobot.settings.modelProviders.local.refresh")) { refreshModels() }
    }
    rows += panel.row { cell(status) }
    rows += panel.row { cell(JScrollPane(JBTable(models))).align(AlignX.FILL) }
    // A rename also refreshes the parent UI so the provider list shows the new name.
    nameField.onEdit { provider -> provider.description = nameField.text; refreshParentUi() }
    // The port is stored trimmed. A provider whose providerData is not LocalProviderData is left
    // unchanged.
    portField.onEdit { provider -> (provider.providerData as? ProviderData.LocalProviderData)?.port = portField.text.trim() }
  }

  /**
   * Null when nothing is selected or the selection is not LOCAL.
   */
  private fun localProvider(): ProviderDetails? = getCurrentProvider()?.takeIf { it.providerType == ProviderType.LOCAL }

  override fun update() {
    val provider = localProvider()
    // Rows are hidden before the early return so that selecting another type leaves no stale form.
    rows.forEach { it.visible(provider != null) }
    if (provider == null) return
    updating = true
    nameField.text = provider.description
    portField.text = (provider.providerData as? ProviderData.LocalProviderData)?.port.orEmpty()
    models.items = provider.modelList
    // A single space keeps the label's line height when it has no message.
    status.text = " "
    updating = false
  }

  override fun requestFocusOnProviderName() {
    if (localProvider() != null) nameField.requestFocusInWindow()
  }

  override fun requestFocusOnErrorField(validationDetails: ValidationDetails) {
    when (validationDetails.validationError) {
      // Only name errors have a field here to focus. Other errors are ignored.
      ValidationError.EmptyProviderName, ValidationError.DuplicateProviderName -> requestFocusOnProviderName()
      else -> {}
    }
  }

  /** Fetches the server's models; the ones already known keep whether they are enabled. */
  private fun refreshModels() {
    // The provider is captured now, and the result is merged into it even if another provider is
    // selected during the fetch.
    val provider = localProvider() ?: return
    status.text = SmlBundle.message("sml.studiobot.settings.modelProviders.local.fetching")
    applicationScope.launch {
      val result = settings.fetchModels(provider)
      withContext(Dispatchers.Main) {
        result.onSuccess { fetched ->
          val known = provider.modelList.associateBy { it.identifier }
          provider.modelList.clear()
          provider.modelList.addAll(fetched.map { known[it.identifier] ?: it })
          provider.lastUpdatedTimestamp = System.currentTimeMillis()
          // The table switches to the new list only if this same provider object is still
          // selected.
          if (getCurrentProvider() === provider) models.items = provider.modelList
          status.text = SmlBundle.message("sml.studiobot.settings.modelProviders.local.fetched", fetched.size)
        }
        // Shows the exception's message, or its class name when it has none.
        result.onFailure { status.text = SmlBundle.message("sml.studiobot.settings.modelProviders.local.fetchFailed", it.message ?: it.javaClass.simpleName) }
      }
    }
  }

  private fun JTextField.onEdit(write: (ProviderDetails) -> Unit) {
    document.addDocumentListener(object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = changed()
      override fun removeUpdate(e: DocumentEvent) = changed()
      override fun changedUpdate(e: DocumentEvent) = changed()

      private fun changed() {
        if (updating) return
        val provider = localProvider() ?: return
        // The provider is taken at the time of the edit, but the text is read when write runs
        // later, so the write uses the field's latest value.
        SwingUtilities.invokeLater { write(provider) }
      }
    })
  }

  /**
   * The Boolean column class makes the table draw a check box. setValue stores the choice on the
   * model, and null counts as false.
   */
  private class EnabledColumn : ColumnInfo<ModelDetails, Boolean>(SmlBundle.message("sml.studiobot.settings.modelProviders.modelinfo.models.enabled.title")) {
    override fun valueOf(item: ModelDetails): Boolean = item.enabled

    override fun isCellEditable(item: ModelDetails): Boolean = true

    override fun setValue(item: ModelDetails, value: Boolean?) {
      item.enabled = value == true
    }

    override fun getColumnClass(): Class<*> = java.lang.Boolean::class.java
  }

  private class NameColumn : ColumnInfo<ModelDetails, String>(SmlBundle.message("sml.studiobot.settings.modelProviders.modelinfo.models.name.title")) {
    override fun valueOf(item: ModelDetails): String = item.identifier
  }

  private class ContextLengthColumn : ColumnInfo<ModelDetails, String>(SmlBundle.message("sml.studiobot.settings.modelProviders.modelinfo.models.contextLength.title")) {
    /**
     * Limits of zero or less show as blank.
     */
    override fun valueOf(item: ModelDetails): String = item.inputTokenLimit.takeIf { it > 0 }?.toString().orEmpty()
  }

  private class CapabilitiesColumn : ColumnInfo<ModelDetails, String>(SmlBundle.message("sml.studiobot.settings.modelProviders.modelinfo.models.capabilities.title")) {
    override fun valueOf(item: ModelDetails): String = item.supportedGenerationMethods.joinToString(", ")
  }
}
