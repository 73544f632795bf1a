/*
 * Checks the enterprise onboarding path against StandinAiBackendServer. Before each test its URL
 * is published through the sml.aiBackend.url property, and it is cleared and closed afterwards.
 * Each test opens a ModelTestHost and drives GcpSelectionManager, SelfAssignLicenseManager, the
 * settings dialog or GcpProjectSelectionDialog. Server answers are set by assigning server fields
 * (loadCodeAssistResponse, projects) before the code under test asks for them. The signed-in
 * account comes from the standin.user property, which must be set before the host is created and
 * is cleared in finally. Results are read from server state such as enabledProjects and from the
 * StateFlows of the managers and the dialog.
 */
package com.android.studio.ml.onboarding

import com.android.studio.ml.Authenticator.AuthState.Authorized
import com.android.studio.ml.Authenticator.UserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.modelproviders.contract.ModelProviderSettingsConfiguration
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.onboarding.common.OnboardingCommonBundle
import com.android.studio.ml.onboarding.common.cloud.GcpProjectSelectionDialog
import com.android.studio.ml.onboarding.common.cloud.GcpProjectSelectionEvent
import com.android.studio.ml.onboarding.common.cloud.GcpProjectSelectionState
import com.android.studio.ml.onboarding.common.cloud.GcpSelectionManager
import com.android.studio.ml.onboarding.common.cloud.SelfAssignLicenseManager
import com.android.studio.ml.onboarding.common.login.UserInfoState
import com.google.cloud.tools.intellij.project.CloudProject
import com.intellij.idea.SettingsDialog
import com.intellij.idea.StandinAiBackendServer
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class EnterpriseOnboardingTest {
  /**
   * Only the email of the authorized user is filled in; the other UserInfo fields are null.
   */
  private val user = Authorized(UserInfo(null, null, "ann@example.com", null))
  /**
   * Each test instance gets its own server, which is closed in stopServer, so configured answers
   * and recorded projects never carry over between tests.
   */
  private val server = StandinAiBackendServer()

  @BeforeTest
  fun startServer() {
    // This must run before ModelTestHost starts, so that backend calls made by the code under test
    // reach this server.
    System.setProperty("sml.aiBackend.url", server.url)
  }

  @AfterTest
  fun stopServer() {
    System.clearProperty("sml.aiBackend.url")
    server.close()
  }

  @Test
  fun `setting up a project enables its API, and a refused onboarding fails the setup and keeps the project unsaved`() = ModelTestHost().use {
    // The only allowed tier uses GCP terms, and there is no current tier. With this answer the
    // setup below ends in the server's permission error.
    server.loadCodeAssistResponse = """{"allowedTiers": [{"id": "standard", "usesGcpTos": true}]}"""
    val manager = GcpSelectionManager.getInstance()
    val result = runBlocking { manager.setupProject(user, CloudProject("Project one", "p1")) }
    assertTrue((result as GcpSelectionManager.SetupResult.Failure).errorMessage.startsWith("The caller does not have permission (trace ID: "))
    // p1 is recorded as enabled even though setup then fails, which shows the API is enabled
    // before the refused onboarding step.
    assertEquals(setOf("p1"), server.enabledProjects)
    // After a Failure nothing is stored as the selected project; selectedProjectId stays null.
    assertNull(manager.selectedProjectId.value)
    // A state without an account fails before anything is asked.
    assertEquals(
      GcpSelectionManager.SetupResult.Failure(OnboardingCommonBundle.message("sml.gias.enterprise.onboard.api.error.message")),
      runBlocking { manager.setupProject(UserInfoState.EnterpriseOnboardingPending(user, emptyList()), "p2") },
    )
    // p2 was never enabled, so the pending-state call failed before it contacted the server.
    assertEquals(setOf("p1"), server.enabledProjects)
  }

  @Test
  fun `the licence server refuses a self-assigned licence`() = ModelTestHost().use {
    val manager = SelfAssignLicenseManager.getInstance()
    // When the server refuses, execute returns null and the refusal appears in the manager's state
    // as the no-licence message.
    assertNull(runBlocking { manager.execute("p1", "eu") })
    assertEquals(SelfAssignLicenseManager.SelfAssignLicenseState(OnboardingCommonBundle.message("sml.gcp.project.selection.error.no.license")), manager.state.value)
  }

  /** The registered provider types a user may add, once the signed-in [email]'s tier is resolved. */
  private fun providerTypes(email: String, test: ModelTestHost): List<ProviderType> {
    // Tier resolution runs asynchronously after the host starts. This polls every 20 ms for up to
    // 10 s until the provider reports the expected email, and check throws "No user info" at the
    // deadline.
    val deadline = System.currentTimeMillis() + 10_000
    while (GeminiUserInfoProvider.current().userInfo.value?.authorizedUser?.profileInfo?.email != email) {
      check(System.currentTimeMillis() < deadline) { "No user info" }
      Thread.sleep(20)
    }
    // The Model Providers page builds with every applicable provider's part.
    SwingUtilities.invokeAndWait { SettingsDialog(test.host, null).apply { page("Model Providers")!!.createComponent() }.dispose() }
    // Only configurations that report isApplicable after the page is built count as offered
    // provider types.
    return ModelProviderSettingsConfiguration.modelProviderSettingsConfigurations().filter { it.isApplicable() }.map { it.supportedProviderType }
  }

  @Test
  fun `the business provider is offered to a business user, not to a free one`() {
    try {
      // The property is read when the host starts, so it must be set first to sign in this
      // account.
      System.setProperty("standin.user", "ann@example.com")
      // No loadCodeAssistResponse has been set yet, and with that answer the enterprise provider
      // is not offered.
      ModelTestHost().use { assertFalse(ProviderType.GEMINI_ENTERPRISE in providerTypes("ann@example.com", it)) }
      // A current and paid tier of "standard" that uses GCP terms, plus a cloudaicompanionProject,
      // make the account a business one.
      server.loadCodeAssistResponse =
        """{"currentTier": {"id": "standard"}, "paidTier": {"id": "standard", "name": "Standard", "usesGcpTos": true}, "cloudaicompanionProject": "p1"}"""
      // Using another email makes providerTypes wait for this account's info rather than return as
      // soon as the previous account's info shows.
      System.setProperty("standin.user", "bob@example.com")
      ModelTestHost().use { assertTrue(ProviderType.GEMINI_ENTERPRISE in providerTypes("bob@example.com", it)) }
    } finally {
      // Cleared in finally so a failed assertion cannot leave a signed-in account for later tests.
      System.clearProperty("standin.user")
    }
  }

  @Test
  fun `the project picker lists the account's projects, and a refused setup shows its error and selects nothing`() {
    System.setProperty("standin.user", "ann@example.com")
    // The account's project list as the picker will receive it: id "p1", name "Project one".
    server.projects = listOf("p1" to "Project one")
    // The same refusing answer as in the first test, so confirming the project fails at
    // onboarding.
    server.loadCodeAssistResponse = """{"allowedTiers": [{"id": "standard", "usesGcpTos": true}]}"""
    try {
      ModelTestHost().use {
        lateinit var dialog: GcpProjectSelectionDialog
        // The dialog is a Swing component, so it is built on the event thread; lateinit carries it
        // back out.
        SwingUtilities.invokeAndWait { dialog = GcpProjectSelectionDialog(it.host.project, null) }
        val project = CloudProject("Project one", "p1")
        // Waits for the dialog to finish loading; the loaded list must equal a CloudProject with
        // the same name and id.
        awaitState(dialog) { state -> state.projects == listOf(project) }
        SwingUtilities.invokeAndWait {
          // Selecting must come before confirming, since confirming acts on the selected project.
          // Both run on the event thread, as user input would.
          dialog.onEvent(GcpProjectSelectionEvent.OnProjectSelected(project))
          dialog.onEvent(GcpProjectSelectionEvent.OnProjectConfirmed)
        }
        val state = awaitState(dialog) { state -> state.error != null }
        assertTrue(state.error!!.startsWith("The caller does not have permission"))
        // Once the error shows, the dialog is no longer activating and has no selection, so a
        // refused setup leaves nothing chosen.
        assertFalse(state.isActivating)
        assertNull(dialog.selection)
      }
    } finally {
      System.clearProperty("standin.user")
    }
  }

  /**
   * Returns the first state that matches, including the current one. After 10 s withTimeout throws
   * a TimeoutCancellationException, which fails the test.
   */
  private fun awaitState(dialog: GcpProjectSelectionDialog, predicate: (GcpProjectSelectionState) -> Boolean): GcpProjectSelectionState =
    runBlocking { withTimeout(10_000) { dialog.state.first(predicate) } }
}
