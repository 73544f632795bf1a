/*
 * Adds two rows to the settings page, the licence picker and a model count with a refresh button,
 * and shows them only while the current provider is of this panel's type. setupUi must run before
 * update, which toggles the stored rows and rewrites the count. Refreshing runs fetchModels in a
 * Swing-bound scope, replaces the provider's model list in place and calls update again.
 */
package com.android.studio.ml.backends.baicode.settings

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.StudioBotComposePanel
import com.android.studio.ml.modelproviders.data.ModelDetails
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.modelproviders.providerinfo.ModelProviderInfoConfiguration
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import javax.swing.JLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

/** The enterprise provider's part of the Model Providers page: the licence in use, and the licence's models. */
class BaicodeProviderInfoPanel(
  private val providerType: ProviderType,
  disposable: Disposable,
  private val getCurrentProvider: () -> ProviderDetails?,
  private val fetchModels: suspend (ProviderDetails) -> Result<List<ModelDetails>>,
  private val project: Project,
) : ModelProviderInfoConfiguration {
  /**
   * Bound to the Swing dispatcher so the label and list change on the UI thread. It is cancelled
   * with the disposable, which drops any fetch still running.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing).also { scope -> Disposer.register(disposable) { scope.cancel() } }
  /**
   * A space keeps the label's height before any text is set.
   */
  private val models = JLabel(" ")
  private val rows = mutableListOf<Row>()

  override fun setupUi(panel: Panel) {
    rows += panel.row { cell(StudioBotComposePanel { GeminiLicenseSelectionPanel(project) }) }
    rows += panel.row {
      cell(models)
      button(SmlBundle.message("sml.studiobot.settings.modelProviders.local.refresh")) { refreshModels() }
    }
  }

  /**
   * Null when there is no provider or the provider is of another type.
   */
  private fun provider(): ProviderDetails? = getCurrentProvider()?.takeIf { it.providerType == providerType }

  override fun update() {
    val provider = provider()
    rows.forEach { it.visible(provider != null) }
    if (provider != null) models.text = SmlBundle.message("sml.studiobot.settings.modelProviders.local.fetched", provider.modelList.size)
  }

  private fun refreshModels() {
    val provider = provider() ?: return
    models.text = SmlBundle.message("sml.studiobot.settings.modelProviders.local.fetching")
    scope.launch {
      fetchModels(provider)
        .onSuccess { fetched ->
          provider.modelList.clear()
          provider.modelList.addAll(fetched)
          update()
        }
        .onFailure { models.text = SmlBundle.message("sml.studiobot.settings.modelProviders.local.fetchFailed", it.message ?: it.javaClass.simpleName) }
    }
  }
}
