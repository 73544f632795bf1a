package com.android.studio.ml.onboarding.common.cloud

import com.android.studio.ml.Authenticator
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.bot.ui.onboarding.InMemoryProjectIdCache
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcher
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcherImpl
import com.android.studio.ml.onboarding.common.OnboardingCommonBundle
import com.android.studio.ml.onboarding.common.login.UserInfoState
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.services.cloudcode_pa.v1internal.model.OnboardUserRequest
import com.google.cloud.tools.intellij.project.CloudProject
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.analytics.TrackingEvent
import com.google.tools.intellij.aiplugin.enablement.AiPluginApiEnablementService
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.util.fromGoogleJsonResponseException
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

/**
 * An application-level service responsible for all GCP project selection and setup logic.
 * This manager takes a [CloudProject] object as input.
 */
@Service(Service.Level.APP)
class GcpSelectionManager(
  private val enablementService: AiPluginApiEnablementService,
  private val settingsProvider: AiPluginSettingsProvider,
  private val aiPluginApi: AiPluginApi,
  private val giasUserTypeFetcher: GiasUserTypeFetcher,
  private val ioDispatcher: CoroutineDispatcher,
) {
  private val logger = Logger.getInstance(GcpSelectionManager::class.java)

  /**
   * A reactive flow that emits the project ID of the currently saved CAIC project.
   */
  val selectedProjectId: StateFlow<String?> = settingsProvider.caicProjectSettingState

  /**
   * The public entry point for the IntelliJ dependency injection system.
   */
  constructor() : this(
    enablementService = AiPluginApiEnablementService.getInstance(),
    settingsProvider = AiPluginSettingsProvider.getInstance(),
    aiPluginApi = service(),
    giasUserTypeFetcher = GiasUserTypeFetcherImpl(),
    ioDispatcher = Dispatchers.IO,
  )

  /**
   * The result of a setup attempt. Success always carries the validated Business user together
   * with the project ID actually onboarded.
   */
  sealed class SetupResult {
    data class Success(val userInfo: GeminiUserInfo.Business, val onboardedProjectId: String) :
      SetupResult()

    data class Failure(val errorMessage: String) : SetupResult()
  }

  /**
   * Performs the full onboarding and validation sequence for a given GCP project and persists
   * the selection on success.
   */
  suspend fun setupProject(
    authorizedUser: Authenticator.AuthState.Authorized,
    newProjectToSave: CloudProject
  ): SetupResult {
    // The first fetch passes no project ID and decides whether setup can proceed at all.
    val currentState = giasUserTypeFetcher.fetchBusinessUser(authorizedUser)
    val projectToOnboardId = newProjectToSave.projectId
    // Call the internal method to perform the setup
    val result = setupProject(currentState, projectToOnboardId)

    // Settings are persisted only on success, and they store the full CloudProject that was passed
    // in, not the ID returned by onboarding.
    if (result is SetupResult.Success) {
      // On success, update the persistent settings with the full CloudProject object
      updateProjectInSettings(newProjectToSave)
    }

    return result
  }

  /**
   * Performs the full onboarding and validation sequence for a given project ID
   * without persisting the selection in the settings.
   */
  suspend fun setupProject(
    userInfoState: UserInfoState,
    projectId: String
  ): SetupResult {
    // Early exit if the user's state is already invalid before we even begin.
    if (userInfoState is UserInfoState.ErrorState) {
      val message = userInfoState.errorMessage
        ?: OnboardingCommonBundle.message("sml.gias.enterprise.onboard.api.error.message")
      return SetupResult.Failure(message)
    }

    // Only UndecidedDasher, Resolved and BusinessOnboardingPending carry an authorized user. Every
    // other non-error state fails here.
    val authorizedUser = getAuthorizedUser(userInfoState)
    if (authorizedUser == null) {
      return SetupResult.Failure(OnboardingCommonBundle.message("sml.gias.enterprise.onboard.api.error.message"))
    }

    return try {
      // Enable the required API before attempting onboarding.
      withContext(ioDispatcher) {
        // Enabling runs only when the state is not already ENABLED, which avoids a redundant
        // enable call on repeat setups. It runs before onboarding, and any exception it throws is
        // turned into a Failure by the catch below.
        if (enablementService.serviceState(projectId) != AiPluginApiEnablementService.ServiceState.ENABLED) {
          enablementService.enableService(projectId)
        }
      }

      // The tier comes from the incoming state. A Resolved user who is not Business has no tier
      // and fails here, after the enablement step has already run.
      val tierId = getTierId(userInfoState) ?: return SetupResult.Failure(
        OnboardingCommonBundle.message("sml.gias.enterprise.onboard.api.error.message")
      )

      val onboardResult = onboardUser(projectId, tierId)
      val onboardedProjectId = onboardResult.onboardedProjectId
      if (onboardedProjectId == null) {
        // onboardUser sets errorMessage whenever onboardedProjectId is null, so the non-null
        // assertion holds here.
        return SetupResult.Failure(onboardResult.errorMessage!!)
      }

      // After a successful onboard, perform a final validation.
      val finalState = giasUserTypeFetcher.fetchBusinessUser(authorizedUser, onboardedProjectId)

      // The second fetch uses the project ID returned by onboarding, which may differ from the
      // requested one. Only a Business user counts as success; any other Resolved user falls
      // through to the generic validation failure.
      if (finalState is UserInfoState.Resolved && finalState.userInfo is GeminiUserInfo.Business) {
        // The cache is keyed by the user's email and is written only after validation passes, so a
        // failed setup never leaves a stale project ID behind.
        InMemoryProjectIdCache.getInstance().set(authorizedUser.profileInfo.email, onboardedProjectId)
        SetupResult.Success(
          userInfo = finalState.userInfo,
          onboardedProjectId = onboardedProjectId
        )
      } else if (finalState is UserInfoState.ErrorState) {
        SetupResult.Failure(finalState.errorMessage
          ?: OnboardingCommonBundle.message("sml.gias.enterprise.validation.error.message")
        )
      } else {
        SetupResult.Failure(OnboardingCommonBundle.message("sml.gias.enterprise.validation.error.message"))
      }
    } catch (e: CancellationException) {
      // Cancellation is rethrown before the generic Exception handler so a cancelled coroutine
      // stops instead of being reported as a setup failure.
      throw e
    } catch (e: Exception) {
      logger.warn("GCP Setup failed for $projectId", e)
      SetupResult.Failure(getCcpaErrorMessage(e))
    }
  }

  /**
   * Persists the given project as the selected CAIC project.
   */
  fun updateProjectInSettings(cloudProject: CloudProject) {
    settingsProvider.updateCaicProject(cloudProject)
  }

  // Helper to call the onboardUser API and parse the result.
  private suspend fun onboardUser(projectId: String, tierId: String): OnboardResult {
    val onboardUserRequest = OnboardUserRequest().apply {
      this.tierId = tierId
      cloudaicompanionProject = projectId
    }
    val response = aiPluginApi.onboardUser(onboardUserRequest)
    // A blank project ID is treated the same as a missing one, so onboarding counts as failed.
    val onboardedProjectId = response.cloudaicompanionProject?.id?.takeIf { it.isNotBlank() }
    val errorMessage = if (onboardedProjectId == null) {
      // The server's status message is preferred. The bundle text is used only when the server
      // gives none.
      response.status?.displayMessage
        ?: OnboardingCommonBundle.message("sml.gias.enterprise.onboard.api.error.message")
    } else {
      null
    }
    return OnboardResult(onboardedProjectId, errorMessage)
  }

  /**
   * Exactly one field is non-null: the project ID on success, or the error message otherwise.
   */
  private data class OnboardResult(val onboardedProjectId: String?, val errorMessage: String?)

  private fun getAuthorizedUser(userInfoState: UserInfoState): Authenticator.AuthState.Authorized? =
    when (userInfoState) {
      is UserInfoState.UndecidedDasher -> userInfoState.authState
      is UserInfoState.Resolved -> userInfoState.userInfo.authorizedUser
      is UserInfoState.BusinessOnboardingPending -> userInfoState.authState
      else -> null
    }

  // Helper to safely extract the tierId from any compatible state.
  private fun getTierId(userInfoState: UserInfoState): String? =
    when (userInfoState) {
      is UserInfoState.UndecidedDasher -> userInfoState.tierId
      is UserInfoState.BusinessOnboardingPending -> userInfoState.tierId
      is UserInfoState.Resolved -> (userInfoState.userInfo as? GeminiUserInfo.Business)?.tierId
      else -> null
    }

  /**
   * Formats a [Throwable] into a user-friendly error message string.
   *
   * @param throwable The throwable to format.
   * @return A user-friendly error message.
   */
  private fun getCcpaErrorMessage(throwable: Throwable): String {
    // For Google API errors, try to extract a structured message.
    val message = when (throwable) {
      is GoogleJsonResponseException -> {
        // The trace ID is taken from the response headers when they are present, so it can be
        // included in the formatted error.
        val traceId = throwable.headers?.let { TrackingEvent.getTraceId(it) }
        fromGoogleJsonResponseException(throwable, traceId).formatErrorMessage()
      }
      else -> throwable.message
    }
    // A null or blank message from either branch falls back to the generic onboarding error text.
    return message?.takeIf { it.isNotBlank() }
      ?: OnboardingCommonBundle.message("sml.gias.enterprise.onboard.api.error.message")
  }

  companion object {
    @JvmStatic
    fun getInstance(): GcpSelectionManager = service()
  }
}
