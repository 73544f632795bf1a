/*
 * Settings page for model providers. It builds its Swing component lazily, and createComponent
 * calls reset once so the new component shows stored data. It compares edits against a snapshot of
 * the last loaded or saved providers. apply validates and then saves, and disposeUIResources
 * disposes the component's parent disposable and drops the component.
 */
package com.android.studio.ml.modelproviders

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.configuration.StudioBotSettingsNotificationService
import com.android.studio.ml.modelproviders.contract.ModelProviderSettingsConfiguration
import com.android.studio.ml.modelproviders.data.DataValidator
import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ValidationError
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

/** The settings page of model providers: the list of providers, their models, and which are enabled. */
class ModelsConfigurable(private val project: Project, private val studioBotFlags: () -> StudioBotFlags) : SearchableConfigurable {
  private val disposable = Disposer.newDisposable("ModelsConfigurable")
  internal var component: ModelProviderSettingsComponent? = null
  /**
   * Holds the copies taken at reset and the list reloaded after apply; isModified compares the
   * component's state with it.
   */
  private var saved: List<ProviderDetails> = emptyList()

  override fun getId(): String = ID

  override fun getDisplayName(): String = SmlBundle.message("sml.studiobot.settings.modelProviders.title")

  override fun createComponent(): JComponent =
    (component ?: ModelProviderSettingsComponent(disposable, project).also { component = it; reset() }).getPanel()

  override fun isModified(): Boolean {
    val component = component ?: return false
    // The page counts as modified if the form reports changes, if the provider list differs from
    // the snapshot, or if any provider has unapplied changes.
    return component.isModified() || component.state != saved || component.state.any { it.isModified() }
  }

  override fun apply() {
    val component = component ?: return
    val validation = DataValidator.execute(component.state)
    // On a validation error nothing is saved. The component is shown the error, and the exception
    // reports it to the settings dialog.
    if (validation.validationError != ValidationError.NoError) {
      component.handleValidationErrors(validation)
      throw ConfigurationException(validation.validationError.errorMessage)
    }
    component.apply()
    ModelDataStateManager.getInstance().saveState(component.state)
    // Reloaded from storage so the snapshot equals what loadState returns.
    saved = ModelDataStateManager.getInstance().loadState()
    StudioBotSettingsNotificationService.getInstance().notifySettingsChanged()
  }

  /** Shows the saved providers, with the entries each applicable provider type always has. */
  override fun reset() {
    val providers = ModelDataStateManager.getInstance().loadState().toMutableList()
    ModelProviderSettingsConfiguration.modelProviderSettingsConfigurations()
      .filter { it.isApplicable() }
      .forEach { it.loadDefaultSettings(providers) }
    providers.sortBy { it.getSortingOrder() }
    // Copies, so that edits made in the component do not alter the snapshot.
    saved = providers.map { it.copy() }
    component?.reset(providers)
  }

  override fun disposeUIResources() {
    Disposer.dispose(disposable)
    component = null
  }

  companion object {
    const val ID = "com.android.studio.ml.modelproviders"
  }
}
