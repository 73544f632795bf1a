/*
 * Supplies fixed suggested queries and a greeting for an empty chat state, plus the logged-in
 * user's friendly name when one is available.
 */
package com.android.studio.ml

import com.google.studiobot.ui.api.EmptyStateProvider

internal class AndroidStudioEmptyStateProvider : EmptyStateProvider {

  override val suggestedQueries: List<String>
    get() = listOf(
      "Fix the warnings and errors in the current file",
      "Add documentation to my current file",
      "Explain this code to me",
    )

  override val greeting: String
    get() = "What can I help you build today?"

  override val userName: String?
    get() = runCatching {
      Authenticator.current().getLoggedInUser()?.friendlyName
    }.getOrNull()
}
