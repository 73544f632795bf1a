// Stand-in for the Android IDE's sign-in service, handed to the plug-in on its authenticator
// extension point: signs in the account named by -Dstandin.user=EMAIL, and no one without it. A
// signed-in account's OAuth token is the stand-in backend's prefix and its email.
package com.android.tools.idea.studiobot

import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class StandinAuthenticator : Authenticator {
  private val state = MutableStateFlow(signedInState())

  override val authenticationState: StateFlow<AuthState> = state

  override val oauthToken: String?
    get() = (state.value as? AuthState.Authorized)?.profileInfo?.email?.let { "standin-token:$it" }

  /**
   * This stub ignores scopes and rereads -Dstandin.user rather than running an OAuth sign-in.
   */
  override suspend fun logIn(scopes: List<String>) {
    state.value = signedInState()
  }

  override suspend fun logOut() {
    state.value = AuthState.LoggedOut
  }

  private fun signedInState(): AuthState =
    System.getProperty("standin.user")?.takeIf { it.isNotBlank() }
      ?.let { AuthState.Authorized(Authenticator.UserInfo(fullName = null, givenName = null, email = it, profilePicture = null)) }
      ?: AuthState.LoggedOut
}
