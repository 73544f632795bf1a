/*
 * Checks the empty-state message that the first-party branding gives for each kind of account.
 * Enterprise and business users are told to ask their administrator. A consumer gets a plans link
 * carrying their email, and a signed-out user gets the same link with no email. Everything runs
 * inside a ModelTestHost.
 */
package com.android.studio.ml

import com.android.studio.ml.Authenticator.AuthState.Authorized
import com.android.studio.ml.Authenticator.UserInfo
import kotlin.test.Test
import kotlin.test.assertTrue

class ProductBrandingTest {
  private val user = Authorized(UserInfo("Ann Lee", "Ann", "ann@example.com", null))

  @Test
  fun `a business or enterprise user is sent to the administrator, a consumer to the plans page for the account`() = ModelTestHost().use {
    val branding = DefaultBrandingProviderFactory.forFirstParty()
    for (info in listOf(GeminiUserInfo.Enterprise(user), GeminiUserInfo.Business(user))) {
      assertTrue(branding.emptyStateMessage(info)!!.markdown.startsWith("No model is available. Ask your administrator"))
    }
    // The account's email is percent-encoded in the link's query, so its @ appears as %40.
    assertTrue(branding.emptyStateMessage(GeminiUserInfo.Consumer(user))!!.markdown.contains("(https://example.com/plans?email=ann%40example.com&utm_source=unknown_upgrade_flow)"))
    // Signed out, the consumer's message has a plans link for no account.
    assertTrue(branding.emptyStateMessage(null)!!.markdown.contains("(https://example.com/plans?utm_source=unknown_upgrade_flow)"))
  }
}
