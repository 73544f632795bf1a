/*
 * Shows the business provider's settings rows on the Model Providers page only while that provider
 * is the selected one. CCPAProviderInfoPanel builds every contributor component once in setupUi.
 * On each update it shows or hides all of them together, by comparing the current provider's type
 * with its own, and then lets each component refresh. TitledRowComponent is a component made of a
 * single titled separator row.
 */
package com.google.tools.intellij.aiplugin.settings

import com.android.studio.ml.ConfigurableContributor.ConfigurableContributorComponent
import com.android.studio.ml.ConfigurableContributor.MainConfigurableContributorComponent
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.modelproviders.providerinfo.ModelProviderInfoConfiguration
import com.intellij.openapi.Disposable
import com.intellij.ui.TitledSeparator
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row

/** The business provider's part of the Model Providers page: its components, shown while it is selected. */
class CCPAProviderInfoPanel(
  private val providerType: ProviderType,
  disposable: Disposable,
  private val getCurrentProvider: () -> ProviderDetails?,
  private val components: List<ConfigurableContributorComponent>,
) : ModelProviderInfoConfiguration {
  override fun setupUi(panel: Panel) {
    components.forEach { it.setupUi(panel) }
  }

  override fun update() {
    // A null current provider never matches, so every component is hidden.
    val shown = getCurrentProvider()?.providerType == providerType
    components.forEach { if (shown) it.showUi() else it.hideUi() }
    // Each component is refreshed only after all of them have been shown or hidden.
    components.forEach { it.update() }
  }
}

/** A titled row of the business provider's settings, shown while the provider is selected. */
open class TitledRowComponent(private val title: String) : MainConfigurableContributorComponent {
  override val groupId: String? = null
  private var row: Row? = null

  override fun setupUi(builder: Panel) {
    // The row starts hidden, so nothing appears until an update finds this provider selected.
    // showUi and hideUi do nothing until setupUi has stored the row.
    row = builder.row { cell(TitledSeparator(title)).align(AlignX.FILL) }.visible(false)
  }

  override fun showUi() {
    row?.visible(true)
  }

  override fun hideUi() {
    row?.visible(false)
  }
}

class AdvancedSettingsConfigurableComponent : TitledRowComponent("Advanced settings")

class UsageTrackingConfigurableComponent : TitledRowComponent("Usage tracking")
