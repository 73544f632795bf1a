/*
 * Checks how a signed-in account's tier is resolved, stored and reused. Every test points the
 * backend at StandinAiBackendServer and signs in one email through system properties. Restarts are
 * simulated by opening one ModelTestHost after another on the same temporary config directory, so
 * settings written by the first host are read by the next. awaitUserInfo polls the onboarding
 * controller until the session is no longer Resolving and then reads the user info. The last test
 * calls GiasUserTypeFetcherImpl directly with one server answer after another, to map each
 * response shape to its Result.
 */
package com.android.studio.ml.onboarding

import com.android.studio.ml.Authenticator.AuthState.Authorized
import com.android.studio.ml.Authenticator.UserInfo
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.bot.configuration.LicenseDetails
import com.android.studio.ml.bot.configuration.StudioBotUserSettings
import com.android.studio.ml.bot.ui.onboarding.InMemoryProjectIdCache
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcher.Result
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcher.TierDetails
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcherImpl
import com.android.studio.ml.onboarding.common.v2.GeminiUserSessionState
import com.android.studio.ml.onboarding.common.v2.StudioModelsOnboardingController
import com.intellij.idea.StandinAiBackendServer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class OnboardingTest {
  private val email = "ann@example.com"
  private val user = Authorized(UserInfo(null, null, email, null))
  private val server = StandinAiBackendServer()
  /**
   * Created once per test instance and shared by all hosts in a test. This is what lets a later
   * host see the variants file and settings of an earlier one.
   */
  private val configDir: Path = Files.createTempDirectory("config")

  @BeforeTest
  fun signIn() {
    System.setProperty("sml.aiBackend.url", server.url)
    // Set for every test before any host starts, so each host begins signed in as this email.
    System.setProperty("standin.user", email)
  }

  @AfterTest
  fun signOut() {
    System.clearProperty("sml.aiBackend.url")
    System.clearProperty("standin.user")
    server.close()
  }

  /** The signed-in user's info, once the session is resolved. */
  private fun awaitUserInfo(): GeminiUserInfo {
    val deadline = System.currentTimeMillis() + 10_000
    // Polls every 20 ms for up to 10 s while the session is Resolving; any other state, including
    // Incomplete, ends the wait.
    while (StudioModelsOnboardingController.getInstance().sessionState.value == GeminiUserSessionState.Resolving) {
      check(System.currentTimeMillis() < deadline) { "The session is not resolved" }
      Thread.sleep(20)
    }
    // A resolved session must have produced user info; checkNotNull throws otherwise.
    return checkNotNull(GeminiUserInfoProvider.current().userInfo.value)
  }

  /**
   * This file stores the product variant per email; it lives under options in the shared config
   * directory.
   */
  private fun variantsFile() = configDir.resolve("options/studiobot-product-variants.xml")

  @Test
  fun `a signed-in account resolves to the free tier, which is kept and reused after a restart`() {
    ModelTestHost(configDir = configDir).use {
      val info = awaitUserInfo()
      assertIs<GeminiUserInfo.Consumer>(info)
      // With no answer configured on the server, the account resolves to the free tier.
      assertEquals(GiasUserTypeFetcherImpl.FREE_TIER_ID, info.tierId)
      assertEquals(
        GeminiUserSessionState.Incomplete(GeminiUserSessionState.IncompleteReason.OnboardingIncomplete),
        StudioModelsOnboardingController.getInstance().sessionState.value,
      )
      // Completing consumer onboarding turns the Incomplete session into Complete, holding the
      // same user info.
      StudioModelsOnboardingController.getInstance().completeConsumerOnboarding()
      assertEquals(GeminiUserSessionState.Complete(info), StudioModelsOnboardingController.getInstance().sessionState.value)
      // Onboarding is kept per user type; the legacy version stays as it was.
      assertFalse(StudioBotUserSettings.getInstance().isOnboardingCompleted(email, GeminiUserInfo.UserType.BUSINESS))
      assertFalse(StudioBotUserSettings.getInstance().isOnboardingCompleted(email))
    }
    // Read after the host has closed: the resolved free tier has been written to the variants file
    // for the next start.
    assertTrue(Files.readString(variantsFile()).contains("free-tier"))
    // The server now answers a paid tier; the stored entry wins, and the onboarding is remembered.
    server.loadCodeAssistResponse = """{"paidTier": {"id": "pro", "name": "Pro"}}"""
    ModelTestHost(configDir = configDir).use {
      // The paid answer configured above is ignored; the tier stored by the first host is
      // returned.
      assertEquals(GiasUserTypeFetcherImpl.FREE_TIER_ID, awaitUserInfo().tierId)
      assertIs<GeminiUserSessionState.Complete>(StudioModelsOnboardingController.getInstance().sessionState.value)
    }
  }

  @Test
  fun `an unknown stored variant is ignored and the tier fetched again, a legacy one is read`() {
    Files.createDirectories(variantsFile().parent)
    // Writes a persisted ProductVariantPersister component that maps the email to the given value,
    // before any host reads it.
    fun store(value: String) = Files.writeString(
      variantsFile(),
      """<application><component name="ProductVariantPersister"><option name="entries"><map><entry key="$email" value="$value"/></map></option></component></application>""",
    )
    store("Platinum")
    // "Platinum" is not a known variant, so it is ignored and the tier is fetched from the server
    // again, which resolves to the free tier.
    ModelTestHost(configDir = configDir).use { assertEquals(GiasUserTypeFetcherImpl.FREE_TIER_ID, awaitUserInfo().tierId) }
    // The refetched tier replaces the unknown entry in the file.
    assertFalse(Files.readString(variantsFile()).contains("Platinum"))
    store("GeminiForBusiness")
    // The legacy value is read as a Business user, built from the signed-in user alone.
    ModelTestHost(configDir = configDir).use { assertEquals(GeminiUserInfo.Business(user), awaitUserInfo()) }
  }

  @Test
  fun `the fetcher tells paid and free consumers, business users, pending onboarding, a choice, stored licences and failures apart`() =
    ModelTestHost(configDir = configDir).use {
      // Each call swaps the server answer and then calls fetchUserType directly, bypassing the
      // session controller.
      fun fetch(response: String): Result {
        server.loadCodeAssistResponse = response
        return runBlocking { GiasUserTypeFetcherImpl().fetchUserType(user) }
      }
      // A paid tier alone gives a Consumer result with isPaidTier set, keeping the tier's id and
      // name.
      assertEquals(Result.Consumer(TierDetails("pro", "Pro"), isPaidTier = true), fetch("""{"paidTier": {"id": "pro", "name": "Pro"}}"""))
      // A default allowed free tier gives a Consumer result with a fixed display name and upgrade
      // message, which are not in the response.
      assertEquals(
        Result.Consumer(TierDetails("free-tier", "Free tier", "Upgrade for higher limits.")),
        fetch("""{"allowedTiers": [{"id": "free-tier", "isDefault": true}]}"""),
      )
      // A body without braces, so the next calls can wrap it alone or with an extra field.
      val business = """"currentTier": {"id": "standard"}, "paidTier": {"id": "standard", "name": "Standard", "usesGcpTos": true}, "cloudaicompanionProject": "p1""""
      assertEquals(Result.Business(TierDetails("standard", "Standard")), fetch("{$business}"))
      // A Business result also caches the answer's project id under the user's email.
      assertEquals("p1", InMemoryProjectIdCache.getInstance().get(email))
      // The same business answer plus a projectValidationError becomes a pending onboarding that
      // carries the error message and the tier id.
      assertEquals(
        Result.BusinessOnboardingPending("API disabled", "standard"),
        fetch("""{$business, "projectValidationError": {"message": "API disabled"}}"""),
      )
      // When the only allowed tier uses GCP terms and there is no current tier, the user must
      // choose, and the result carries that tier's id.
      assertEquals(Result.DasherUserChoice("standard"), fetch("""{"allowedTiers": [{"id": "standard", "usesGcpTos": true}]}"""))
      // An answer that does not parse gives Unknown.
      assertEquals(Result.Unknown, fetch("not json"))
      // A licence chosen earlier is used without asking the server.
      StudioBotUserSettings.getInstance().setSelectedLicense(email, LicenseDetails("lic", "ent", "Enterprise", "", "eu"))
      // The Enterprise result is built from the stored licence's fields plus a fixed upgrade
      // message, even though the server answer would not parse.
      assertEquals(
        Result.Enterprise(TierDetails("ent", "Enterprise", GiasUserTypeFetcherImpl.enterpriseTierUpgradeMsg), "lic", "eu"),
        fetch("not json"),
      )
    }
}
