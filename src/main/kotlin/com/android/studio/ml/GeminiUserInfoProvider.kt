/*
 * The application service that reports who is signed in to the AI features and their tier. It
 * refreshes that tier after an upgrade and draws the sign-in page.
 */
package com.android.studio.ml

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.StateFlow

/** Who the user of the IDE's AI features is, with their tier; null while nobody is signed in. */
interface GeminiUserInfoProvider {
  val isEnabled: Boolean

  /**
   * Holds null while nobody is signed in; collectors see each new value.
   */
  val userInfo: StateFlow<GeminiUserInfo?>

  /** Fetches the user's tier again, after an upgrade started from [upgradeFlow]. */
  suspend fun refreshUserInfo(upgradeFlow: UserTierUpgradeEvent.UpgradeFlow)

  /**
   * A Compose page for signing in, drawn within the given project.
   */
  @Composable
  fun LoginPage(project: Project, modifier: Modifier)

  companion object {
    // The single application-level instance.
    fun current(): GeminiUserInfoProvider = service()
  }
}
