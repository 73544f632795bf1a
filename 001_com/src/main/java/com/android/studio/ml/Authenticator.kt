package com.android.studio.ml

import com.android.studio.ml.aida.AidaEndpoint
import com.intellij.openapi.extensions.ExtensionPointName
import java.awt.Image
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.annotations.VisibleForTesting

/** Handles authentication for AIDA API requests. */
interface Authenticator {

  /** Basic user information consisting of name, email, and an optional profile picture. */
  data class UserInfo(
    val fullName: String?,
    val givenName: String?,
    val email: String,
    val profilePicture: Image?,
  ) {
    val friendlyName: String = givenName ?: fullName ?: email.removeSuffix("@google.com")
  }

  /** Represents the authentication status and retrieved user information. */
  sealed class AuthState {
    /** Authenticator is initializing. */
    object Initializing : AuthState()

    /** User is not logged in. */
    object LoggedOut : AuthState()

    /** Login attempt is in progress. */
    data class LoggingIn(val authUrl: String? = null) : AuthState()

    /** User is logged in but not authorized. */
    data class LoggedIn(override val profileInfo: UserInfo) : AuthState(), HasProfileInfo

    /** User is logged in and authorized. */
    data class Authorized(override val profileInfo: UserInfo) : AuthState(), HasProfileInfo

    sealed interface HasProfileInfo {
      val profileInfo: UserInfo
    }

    /**
     * Only LoggedIn and Authorized carry a profile; any other state throws IllegalStateException,
     * so callers must check hasProfileInfo() first.
     */
    fun requireProfileInfo(): UserInfo = (this as? HasProfileInfo)?.profileInfo
      ?: error("Profile info not available for state ${this.javaClass.simpleName}")

    /**
     * Prints only the state name and authorization flag, so logging a state never includes the
     * user's name or email.
     */
    override fun toString(): String =
      "AuthState.${this.javaClass.simpleName}(isAuthorized=${this.isAuthorized()})"
    companion object {
      /**
       * Declared as extensions in the companion, so callers need with(AuthState) to bring them
       * into scope.
       */
      fun AuthState.isAuthorized() = this is Authorized
      fun AuthState.hasProfileInfo() = this is HasProfileInfo
    }
  }

  /**
   * State of the authentication.
   *
   * For a logged-in user, the state carries [UserInfo].
   */
  val authenticationState: StateFlow<AuthState>

  /** Returns true if the user is currently logged in. */
  fun isLoggedIn(): Boolean = with(AuthState) { authenticationState.value.hasProfileInfo() }

  /**
   * Returns information about the logged-in account, if available; null if the user is not logged
   * in.
   */
  fun getLoggedInUser(): UserInfo? = (authenticationState.value as? AuthState.HasProfileInfo)?.profileInfo

  /** Returns true if the user is authorized. */
  fun isAuthorized(): Boolean = with(AuthState) { authenticationState.value.isAuthorized() }

  /** Returns the OAuth access token for the logged-in user; null if the user is not logged in. */
  val oauthToken: String?

  /**
   * Log in to Google account and grant OAuth scopes `scopes`.
   *
   * @param scopes The scopes to request access to.
   */
  suspend fun logIn(scopes: List<String> = AidaEndpoint.AIDA_SCOPES + SCOPE_USERINFO)

  /** Logs out the user. */
  suspend fun logOut() {}

  /** Returns true if the authentication happens in a Studio context. */
  fun clientIsStudio(): Boolean = true

  /** Returns true if the [logOut] action should be shown in the status bar. */
  fun shouldShowLogOutInStatusBar() = false

  companion object {
    const val SCOPE_USERINFO = "https://www.googleapis.com/auth/userinfo#email"

    @VisibleForTesting
    val EP_NAME: ExtensionPointName<Authenticator> = ExtensionPointName.create("com.android.sml.authenticator")

    /**
     * Requires exactly one registered implementation: single() throws when none or several are
     * registered, so every caller fails at lookup rather than picking one arbitrarily.
     */
    fun current(): Authenticator = EP_NAME.extensionList.single()
  }
}
