/*
 * Tests the Baicode enterprise features against the business endpoint of ModelTestHost's server:
 * caching and applying admin controls, the telemetry listener's resolved events, the
 * model-provider settings, and the post-onboarding steps. EnterpriseUser supplies one fixed
 * enterprise user with licence lic and a chosen region, handed to services through their
 * constructor lambdas. Each test runs with standin.user set before it and cleared after it, and
 * the shared IO scope, which holds the services' background work, is cancelled after each test.
 */
package com.android.studio.ml.backends.baicode

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.Authenticator.AuthState.Authorized
import com.android.studio.ml.Authenticator.UserInfo
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.UserTierUpgradeEvent
import com.android.studio.ml.backends.baicode.admincontrols.AdminControlsSyncService
import com.android.studio.ml.backends.baicode.settings.BaicodeModelProviderSettings
import com.android.studio.ml.backends.baicode.telemetry.BaicodeTelemetryListener
import com.android.studio.ml.backends.baicode.telemetry.BaicodeTelemetryService
import com.android.studio.ml.bot.configuration.LicenseDetails
import com.android.studio.ml.modelproviders.contract.ModelProviderSettingsConfiguration
import com.android.studio.ml.modelproviders.data.ModelDetails
import com.android.studio.ml.modelproviders.data.ProviderDetails
import com.android.studio.ml.modelproviders.data.ProviderType
import com.android.studio.ml.onboarding.common.OnboardingCommonBundle
import com.android.studio.ml.onboarding.common.cloud.EnterprisePostOnboardingStepsManager
import com.android.studio.ml.onboarding.common.cloud.EnterprisePostOnboardingStepsManager.EnterprisePostOnboardingStepsState
import com.android.studio.ml.waitFor
import com.google.aiplugin.agents.permissions.controls.AdminPermissionSettings
import com.google.aiplugin.agents.permissions.controls.SettingGroups
import com.google.cloud.businessaicode.AdminSetting
import com.google.cloud.businessaicode.Resolution
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.models.ModelId
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.studiobot.datamodel.models.ModelRequest
import com.google.studiobot.datamodel.models.ModelResponse
import com.intellij.openapi.project.Project
import io.grpc.Status
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking

/** An enterprise user of licence `lic` in [region], as the tier fetch would give one. */
class EnterpriseUser(region: String? = "eu") : GeminiUserInfoProvider {
  /**
   * The provider is always enabled and its flow holds one fixed Enterprise user with tier ent,
   * licence lic and the given region, so a service sees the same user every time it asks.
   */
  override val isEnabled = true
  override val userInfo: StateFlow<GeminiUserInfo?> =
    MutableStateFlow(GeminiUserInfo.Enterprise(Authorized(UserInfo(null, null, "ann@example.com", null)), "ent", "Enterprise", null, "lic", region))

  /**
   * Does nothing, so the user never changes during a test.
   */
  override suspend fun refreshUserInfo(upgradeFlow: UserTierUpgradeEvent.UpgradeFlow) {}

  @Composable
  override fun LoginPage(project: Project, modifier: Modifier) {}
}

class BaicodeTest {
  /**
   * With SupervisorJob, one failing background job does not cancel the others; signOut cancels the
   * whole scope after each test.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  @BeforeTest
  fun signIn() {
    // Runs before each test, so the host built inside it starts with a signed-in user.
    System.setProperty("standin.user", "ann@example.com")
  }

  @AfterTest
  fun signOut() {
    System.clearProperty("standin.user")
    scope.cancel()
  }

  @Test
  fun `admin controls are applied and cached per licence, and the cache stands in while the backend is unreachable`() = ModelTestHost().use { test ->
    test.server.business.adminControls["projects/lic/locations/eu"] = listOf(AdminSetting.newBuilder().setGroup("shell").setName("run").setValue("deny").build())
    val settings = AdminPermissionSettings()
    val sync = AdminControlsSyncService(scope, { EnterpriseUser() }, { BaicodeEndpoint.getInstance() }, { settings })
    val expected = SettingGroups(mapOf("shell" to mapOf("run" to "deny")))
    // true means controls were found and applied: settings then hold group shell with run set to
    // deny.
    assertTrue(runBlocking { sync.getAdminControlSetting("lic", "eu", "ent") })
    assertEquals(expected, settings.permissionSettings.value)

    // Closing the server makes the backend unreachable, and clearing settings shows that the value
    // restored next comes from the cache.
    test.server.close()
    settings.setPermissionSettings(null)
    // Same licence, region and tier as before, so the cached copy is applied and the call still
    // returns true.
    assertTrue(runBlocking { sync.getAdminControlSetting("lic", "eu", "ent") })
    assertEquals(expected, settings.permissionSettings.value)
    // Another tier of the licence has no cached controls: none apply.
    assertFalse(runBlocking { sync.getAdminControlSetting("lic", "eu", "other") })
    assertNull(settings.permissionSettings.value)
  }

  @Test
  fun `the sync applies the enterprise user's licence controls, and clears them for another user`() = ModelTestHost().use { test ->
    test.server.business.adminControls["projects/lic/locations/eu"] = listOf(AdminSetting.newBuilder().setGroup("mcp").setName("servers").setValue("off").build())
    // Starting from empty groups rather than null makes both the applied value and a reset to null
    // observable.
    val settings = AdminPermissionSettings().apply { setPermissionSettings(SettingGroups()) }
    // initialize does its work asynchronously on the scope, hence the polling.
    AdminControlsSyncService(scope, { EnterpriseUser() }, { BaicodeEndpoint.getInstance() }, { settings }).initialize()
    waitFor("the licence's controls") { settings.permissionSettings.value == SettingGroups(mapOf("mcp" to mapOf("servers" to "off"))) }
    val noRegion = AdminPermissionSettings().apply { setPermissionSettings(SettingGroups()) }
    // A region of a single space counts as no region, and the sync clears the settings to null.
    AdminControlsSyncService(scope, { EnterpriseUser(region = " ") }, { BaicodeEndpoint.getInstance() }, { noRegion }).initialize()
    waitFor("no controls") { noRegion.permissionSettings.value == null }
  }

  @Test
  fun `a Baicode request sends one resolved event with its trace id under the licence, without a blank region`() = ModelTestHost().use { test ->
    val listener = BaicodeTelemetryListener { BaicodeTelemetryService(scope, { EnterpriseUser(region = "") }, { BaicodeEndpoint.getInstance() }) }
    val request = ModelRequest("", emptyList(), emptyList(), GenerationConfig())
    // The provider "Local" is not Baicode, so trajectory t0 gives no event.
    listener.onModelRequestStarted(ConversationEvent.ModelRequestStarted("t0", request, ModelId.Custom("m", "Local"), "p0"))
    listener.onModelRequestStarted(ConversationEvent.ModelRequestStarted("t1", request, ModelId.Custom("m", "Baicode"), "p1"))
    listener.onModelResponseReceived(ConversationEvent.ModelResponseReceived("t1", ModelResponse(text = "a", modelName = "m-001")))
    // The blank model name of the second response leaves the version "m-001" taken from the first.
    listener.onModelResponseReceived(ConversationEvent.ModelResponseReceived("t1", ModelResponse(text = "b", modelName = "")))
    // UNAVAILABLE gives resolution status ERROR and HTTP code 503.
    listener.onModelRequestFailed(ConversationEvent.ModelRequestFailed("t1", Status.UNAVAILABLE.asRuntimeException()))
    listener.onModelInteractionFinished(ConversationEvent.ModelInteractionFinished("t0", ModelResponseStep("s0")))
    listener.onModelInteractionFinished(ConversationEvent.ModelInteractionFinished("t1", ModelResponseStep("s1")))
    // Finishing t1 a second time must not send a second event.
    listener.onModelInteractionFinished(ConversationEvent.ModelInteractionFinished("t1", ModelResponseStep("s1")))
    waitFor("telemetry") { test.server.business.telemetry.isNotEmpty() }
    // A short pause lets a second, unwanted upload arrive before single() checks that there is
    // exactly one.
    Thread.sleep(200)
    val sent = test.server.business.telemetry.single()
    assertEquals("projects/lic", sent.parent)
    assertEquals("ent", sent.entitlement.userTier)
    val event = sent.feedbackEventsList.single()
    assertEquals("p1", event.promptId)
    assertEquals("t1", event.trajectoryId)
    val resolved = event.inferenceResolved
    assertEquals("m-001", resolved.inferenceModelVersion)
    assertEquals(Resolution.Status.ERROR, resolved.resolution.status)
    assertEquals(503, resolved.resolution.httpErrorCode)
    // Both the first-token and the last-token latency must be present.
    assertTrue(resolved.hasTtftLatency() && resolved.hasTtltLatency())
  }

  @Test
  fun `Model Providers offers the enterprise provider to an enterprise user only, with the licence's models`() = ModelTestHost().use {
    // The registered configuration reads the host's own user, who here is not an enterprise user,
    // so it is not applicable.
    val registered = ModelProviderSettingsConfiguration.modelProviderSettingsConfigurationForProviderType(ProviderType.GEMINI_ENTERPRISE_V2)
    assertFalse(registered!!.isApplicable())

    val settings = BaicodeModelProviderSettings(userInfoProvider = { EnterpriseUser() })
    assertTrue(settings.isApplicable())
    val providers = mutableListOf<ProviderDetails>()
    // The first load adds a single enterprise provider with an empty model list.
    settings.loadDefaultSettings(providers)
    assertEquals(emptyList(), providers.single().modelList)
    val provider = providers.single()
    assertEquals(listOf("alpha", "beta"), runBlocking { settings.fetchModels(provider) }.getOrThrow().map { it.identifier })
    // The stored list now holds beta, disabled; a reload keeps that choice and brings in alpha
    // enabled, giving alpha then beta.
    provider.modelList += ModelDetails(name = "beta", identifier = "beta", enabled = false)
    settings.loadDefaultSettings(providers)
    assertEquals(listOf("alpha" to true, "beta" to false), providers.single().modelList.map { it.identifier to it.enabled })
    // A user with no region cannot fetch models: the failure comes back as a failed Result, not as
    // an exception.
    assertTrue(runBlocking { BaicodeModelProviderSettings(userInfoProvider = { EnterpriseUser(region = null) }).fetchModels(provider) }.isFailure)
  }

  @Test
  fun `the post-onboarding steps pass with the licence's controls and models, and stop at the first failure with its message`() {
    // The licence's id, tier and region match EnterpriseUser, so the steps find the controls and
    // models the server holds for it.
    val licence = LicenseDetails("lic", "ent", "Enterprise", "", "eu")
    // Pairs execute's result with the manager's state after it; by default the application's own
    // manager is used.
    fun run(manager: EnterprisePostOnboardingStepsManager = EnterprisePostOnboardingStepsManager.getInstance()) =
      runBlocking { manager.execute(licence) } to manager.state.value
    // Success gives true and the default state, with no message.
    ModelTestHost().use { assertEquals(true to EnterprisePostOnboardingStepsState(), run()) }
    // A licence without an agent model fails the models step.
    ModelTestHost(models = emptyList()).use {
      // A server with no models fails the models step, which sets that step's message.
      assertEquals(false to EnterprisePostOnboardingStepsState(OnboardingCommonBundle.message("sml.gias.enterprise.models.error.message")), run())
    }
    // Unreachable admin controls, never fetched before, fail the first step.
    ModelTestHost().use {
      // Closing the server before any fetch leaves nothing cached, so the admin-controls step
      // fails first and its message is the one shown.
      it.server.close()
      assertEquals(false to EnterprisePostOnboardingStepsState(OnboardingCommonBundle.message("sml.gias.enterprise.admin.controls.error.message")), run())
    }
    // A step that throws shows its message, and the loading message is cleared.
    ModelTestHost().use {
      // The second lambda throws IllegalStateException("Model service down") when called, and that
      // message becomes the state's message.
      val manager = EnterprisePostOnboardingStepsManager({ AdminControlsSyncService.getInstance() }, { error("Model service down") }, Dispatchers.IO)
      assertEquals(false to EnterprisePostOnboardingStepsState("Model service down"), run(manager))
    }
  }
}
