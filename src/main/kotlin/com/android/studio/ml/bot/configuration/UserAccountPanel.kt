/*
 * Shows who is signed in and a button that signs in or out. The owner pushes each authentication
 * state in through updateState, while a click reads the authenticator's current state itself.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.Authenticator
import com.android.studio.ml.Authenticator.AuthState
import com.intellij.openapi.Disposable
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The signed-in account with a Sign out button, or Sign in while nobody is signed in. */
class UserAccountPanel(disposable: Disposable, private val scope: CoroutineScope) : JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)) {
  private val authenticator = Authenticator.current()
  private val account = JLabel()
  private val button = JButton()

  init {
    add(account)
    add(button)
    button.addActionListener {
      // The action is decided from the authenticator's live state at click time, not from the
      // button's label, so a click after a missed updateState still logs in or out correctly.
      val signedIn = authenticator.authenticationState.value is AuthState.HasProfileInfo
      scope.launch { if (signedIn) authenticator.logOut() else authenticator.logIn() }
    }
  }

  fun updateState(state: AuthState) {
    val user = (state as? AuthState.HasProfileInfo)?.profileInfo
    account.text = user?.let { "Signed in as ${it.email}" } ?: "Not signed in"
    button.text = if (user == null) "Sign in" else "Sign out"
    button.isEnabled = state !is AuthState.LoggingIn && state !is AuthState.Initializing
  }
}
