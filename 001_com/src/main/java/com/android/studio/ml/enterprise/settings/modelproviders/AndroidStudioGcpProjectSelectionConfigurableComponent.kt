/*
 * Shows the GCP project selection Compose panel in one settings row and keeps the row visible only
 * when three conditions all hold: the provider is being shown, the user is authorized, and the
 * current user info reports a business account. Two flows, from the authenticator and from the
 * user info provider, are collected in a scope created from the given disposable. Each emission
 * stores a flag and recomputes visibility. The row is null until setupUi runs, so visibility
 * changes before then have no effect.
 */
package com.android.studio.ml.enterprise.settings.modelproviders

import com.android.studio.ml.Authenticator
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.util.createCoroutineScope
import com.android.tools.adtui.compose.StudioComposePanel
import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** CCPA's GCP Project Selection UI component. */
class AndroidStudioGcpProjectSelectionConfigurableComponent(
  private val project: Project,
  disposable: Disposable,
) : ConfigurableContributor.MainConfigurableContributorComponent {
  override val groupId: String? = null

  private var componentRow: Row? = null
  /**
   * Both observers below are launched in this scope.
   */
  private val scope: CoroutineScope = createCoroutineScope(disposable)
  private val authenticator: Authenticator = Authenticator.current()
  /**
   * Seeded with the current state so visibility is correct before the first flow emission.
   */
  private val isAuthorized = AtomicBooleanProperty(authenticator.isAuthorized())
  private val isGcpProjectSettingVisible = AtomicBooleanProperty(false)
  /**
   * Stays false until showUi, so the row starts hidden right after setupUi.
   */
  private var isProviderActive: Boolean = false

  /** Sets up the UI on the given [builder] panel. */
  override fun setupUi(builder: Panel) {
    // The observers start before the row exists. Their early updateVisibility calls do nothing
    // because componentRow is still null, and the call at the end of setupUi applies the collected
    // state.
    observeAuthState()
    observeGcpProjectVisibility()
    componentRow =
      builder
        .row {
          cell(
              StudioComposePanel { GeminiGcpProjectSelectionPanel(project) }
            )
            .align(AlignX.FILL)
        }
        .bottomGap(BottomGap.MEDIUM)
    updateVisibility()
  }

  /** Updates the UI component. */
  override fun update() {
    updateVisibility()
  }

  override fun showUi() {
    isProviderActive = true
    updateVisibility()
  }

  override fun hideUi() {
    isProviderActive = false
    updateVisibility()
  }

  /**
   * Updates the component's visibility based on whether the provider is active, user
   * authorization and GCP project settings visibility.
   */
  private fun updateVisibility() {
    // Example: the provider is shown and the user is authorized, but the account is not business,
    // so the result is false and the row is hidden.
    componentRow?.visible(
      isProviderActive && isAuthorized.get() && isGcpProjectSettingVisible.get()
    )
  }

  private fun observeAuthState() {
    authenticator.authenticationState
      .onEach { newState ->
        isAuthorized.set(with(Authenticator.AuthState) { newState.isAuthorized() })
        updateVisibility()
      }
      .launchIn(scope)
  }

  private fun observeGcpProjectVisibility() {
    GeminiUserInfoProvider.current()
      .userInfo
      .onEach {
        isGcpProjectSettingVisible.set(with(GeminiUserInfo) { it.isBusiness() })
        updateVisibility()
      }
      .launchIn(scope)
  }
}
