package com.android.studio.ml

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Who the user of the IDE's AI features is, with their tier; null while nobody is signed in. */
interface GeminiUserInfoProvider {
  val userInfo: StateFlow<GeminiUserInfo?>

  companion object {
    fun current(): GeminiUserInfoProvider = service<SignedInUserInfoProvider>()
  }
}

/**
 * The account signed in with the IDE's [Authenticator], as a consumer: the business and enterprise
 * tiers come from the maker's backends.
 */
@Service
internal class SignedInUserInfoProvider(scope: CoroutineScope) : GeminiUserInfoProvider {
  override val userInfo: StateFlow<GeminiUserInfo?> =
    (Authenticator.EP_NAME.extensionList.firstOrNull()?.authenticationState ?: flowOf(null))
      .map { state -> (state as? Authenticator.AuthState.Authorized)?.let { GeminiUserInfo.Consumer(it) } }
      .stateIn(scope, SharingStarted.Eagerly, null)
}
