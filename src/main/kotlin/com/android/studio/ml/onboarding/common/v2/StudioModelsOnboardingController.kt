/*
 * Keeps two flows about the signed-in user, the active tier info and the session state, and
 * recomputes them on every authentication change and on demand. resolve clears the info for
 * non-authorized states. Otherwise it takes the tier from the persister or from a fetch, then
 * updateSessionState picks Complete or Incomplete from the onboarding flag in user settings.
 * Dependencies are passed as factories, so each use calls the factory again; the default fetcher
 * factory builds a new instance each time.
 */
package com.android.studio.ml.onboarding.common.v2

import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GiasUserInfoPersister
import com.android.studio.ml.UserTierUpgradeEvent
import com.android.studio.ml.bot.configuration.StudioBotUserSettings
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcher
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcher.Result
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcherImpl
import com.android.studio.ml.onboarding.common.v2.GeminiUserSessionState.IncompleteReason
import com.android.studio.ml.util.applicationScope
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Follows the IDE's sign-in: the signed-in account's tier comes from [GiasUserInfoPersister], else
 * from [GiasUserTypeFetcher] (and is then stored), and its onboarding from [StudioBotUserSettings].
 */
@Service
class StudioModelsOnboardingController(
  scope: CoroutineScope = applicationScope,
  private val authenticator: () -> Authenticator = { Authenticator.current() },
  private val persister: () -> GiasUserInfoPersister = { GiasUserInfoPersister.getInstance() },
  private val userTypeFetcher: () -> GiasUserTypeFetcher = { GiasUserTypeFetcherImpl() },
  private val userSettings: () -> StudioBotUserSettings = { StudioBotUserSettings.getInstance() },
) {
  private val _activeUserInfo = MutableStateFlow<GeminiUserInfo?>(null)
  val activeUserInfo: StateFlow<GeminiUserInfo?> = _activeUserInfo.asStateFlow()

  private val _sessionState = MutableStateFlow<GeminiUserSessionState>(GeminiUserSessionState.Resolving)
  val sessionState: StateFlow<GeminiUserSessionState> = _sessionState.asStateFlow()

  init {
    // collectLatest cancels a resolve that is still running when the authentication state changes
    // again, so a stale fetch does not finish setting the flows.
    scope.launch { authenticator().authenticationState.collectLatest { resolve(it, refetch = false) } }
  }

  /** Fetches the signed-in account's tier again (after an upgrade, say) and stores it. */
  suspend fun refreshUserInfo(upgradeFlow: UserTierUpgradeEvent.UpgradeFlow) {
    thisLogger().info("Refreshing the user's tier ($upgradeFlow)")
    // refetch=true skips the stored tier and overwrites it with the fetched one. If the fetch
    // gives null, activeUserInfo becomes null.
    resolve(authenticator().authenticationState.value, refetch = true)
  }

  /** Marks the signed-in consumer as onboarded. */
  fun completeConsumerOnboarding() {
    // Does nothing when nobody is authorized.
    val user = authenticator().authenticationState.value as? AuthState.Authorized ?: return
    // The flag is stored per email and user type, so the same account still needs onboarding under
    // another type.
    userSettings().setIsOnboardingCompleted(user.profileInfo.email, GeminiUserInfo.UserType.CONSUMER, true)
    // Recomputes the session at once; with no active tier info it stays Incomplete.
    updateSessionState(user)
  }

  private suspend fun resolve(state: AuthState, refetch: Boolean) {
    if (state !is AuthState.Authorized) {
      _activeUserInfo.value = null
      // LoggedOut and LoggedIn map to Unauthorized; any other state that is not Authorized maps to
      // Resolving.
      _sessionState.value = if (state is AuthState.LoggedOut || state is AuthState.LoggedIn) {
        GeminiUserSessionState.Incomplete(IncompleteReason.Unauthorized)
      } else {
        GeminiUserSessionState.Resolving
      }
      return
    }
    // Set to Resolving first, so observers see the change while the tier is read or fetched.
    _sessionState.value = GeminiUserSessionState.Resolving
    _activeUserInfo.value =
      persister().getUserInfo(state).takeUnless { refetch } ?: fetchUserInfo(state)?.also { persister().storeUserInfo(it) }
    updateSessionState(state)
  }

  private fun updateSessionState(user: AuthState.Authorized) {
    val userInfo = _activeUserInfo.value
    _sessionState.value =
      if (userInfo != null && userSettings().isOnboardingCompleted(user.profileInfo.email, userInfo.userType)) {
        GeminiUserSessionState.Complete(userInfo)
      } else {
        GeminiUserSessionState.Incomplete(IncompleteReason.OnboardingIncomplete)
      }
  }

  /** The account's tier; null while its onboarding is pending, a choice is to be made, or the fetch failed. */
  private suspend fun fetchUserInfo(user: AuthState.Authorized): GeminiUserInfo? =
    when (val result = userTypeFetcher().fetchUserType(user)) {
      is Result.Consumer -> with(result.tierDetails) { GeminiUserInfo.Consumer(user, tierId, tierName, upgradePath, result.isPaidTier) }
      is Result.Business -> with(result.tierDetails) { GeminiUserInfo.Business(user, tierId, tierName, upgradePath) }
      is Result.Enterprise -> with(result.tierDetails) { GeminiUserInfo.Enterprise(user, tierId, tierName, upgradePath, result.licenseId, result.region) }
      else -> null.also { thisLogger().info("The user's tier is not resolved: ${result::class.simpleName}") }
    }

  companion object {
    /**
     * The application-level service instance.
     */
    fun getInstance(): StudioModelsOnboardingController = service()
  }
}
