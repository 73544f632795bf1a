/*
 * Adapts the onboarding controller to the user info provider contract: user info and refresh
 * requests are passed straight through to the controller, and the login page renders only a fixed
 * notice.
 */
package com.android.studio.ml.enterprise.login

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.UserTierUpgradeEvent
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.jewel.ui.component.Text

class GiasLoginPageProvider(
  private val controller: StudioModelsOnboardingController = StudioModelsOnboardingController.getInstance()
) : GeminiUserInfoProvider {

  override val isEnabled: Boolean = true

  /**
   * The controller's flow object itself is exposed, so collectors see every value the controller
   * publishes.
   */
  override val userInfo: StateFlow<GeminiUserInfo?> = controller.activeUserInfo

  override suspend fun refreshUserInfo(upgradeFlow: UserTierUpgradeEvent.UpgradeFlow) =
    controller.refreshUserInfo(upgradeFlow)

  @Composable
  override fun LoginPage(project: Project, modifier: Modifier) {
    // Only a fixed text is shown; nothing in this composable starts or drives a login.
    Text(text = "GiasLoginPageProvider LoginPage should not be rendered")
  }
}
