/*
 * Works out what kind of Gemini user an authorized account is (enterprise, paid or free consumer,
 * business, or a user who must pick a tier) from stored license details, enterprise licenses
 * fetched from the Baicode endpoint, and a loadCodeAssist call. fetchUserType runs the whole
 * decision chain and returns a Result. fetchConsumerUser, fetchBusinessUser and
 * fetchEnterpriseUser each resolve one kind of user into a UserInfoState. InMemoryProjectIdCache,
 * keyed by email, is shared state: it is read when a request is built and written when a business
 * project resolves without a validation error. Exceptions are caught and turned into
 * Result.Unknown or UserInfoState.ErrorState.
 */
package com.android.studio.ml.onboarding.common

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.Authenticator.AuthState
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.backends.baicode.BaicodeEndpoint
import com.android.studio.ml.bot.configuration.StudioBotUserSettings
import com.android.studio.ml.bot.ui.onboarding.InMemoryProjectIdCache
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcher.Result
import com.android.studio.ml.onboarding.common.GiasUserTypeFetcher.TierDetails
import com.android.studio.ml.onboarding.common.OnboardingCommonBundle.message
import com.android.studio.ml.onboarding.common.login.UserInfoState
import com.android.studio.ml.onboarding.common.login.UserInfoState.ResolvedLicense
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistRequest
import com.google.api.services.cloudcode_pa.v1internal.model.LoadCodeAssistResponse
import com.google.tools.intellij.aiplugin.AiPluginApi
import com.google.tools.intellij.aiplugin.analytics.TrackingEvent
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.util.fromGoogleJsonResponseException
import com.google.tools.intellij.aiplugin.util.PluginInfoUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger

/**
 * The endpoint and settings dependencies are lambdas, so they are looked up on every call, while
 * aiPluginApi is resolved once when the object is built; tests can pass replacements for all
 * three.
 */
@StabilityInferred(parameters = 0)
class GiasUserTypeFetcherImpl(
  private val aiPluginApi: AiPluginApi = service(),
  private val baicodeEndpoint: () -> BaicodeEndpoint = { BaicodeEndpoint.getInstance() },
  private val studioUserSettings: () -> StudioBotUserSettings = { StudioBotUserSettings.getInstance() },
) : GiasUserTypeFetcher {
  private val logger = Logger.getInstance(GiasUserTypeFetcherImpl::class.java)

  // Checks run in a fixed order and the first match wins: stored enterprise license, pending
  // enterprise licenses, paid consumer, free tier, then business resolution. Moving a check
  // changes the result for accounts that match more than one.
  override suspend fun fetchUserType(
        authState: AuthState.Authorized,
        projectId: String?,
    ): Result {
        logger.debug("Refreshing variants")
        try {
            // 1. Enterprise license already stored in the user settings
            val userSettings = studioUserSettings().getSettingsFlow(authState.profileInfo.email).value
            val details = userSettings.licenseDetails
            if (details != null) {
                val tierDetails = TierDetails(
                    tierId = details.tierId,
                    tierName = details.tierDisplayName,
                    upgradePath = details.upgradePath.ifBlank {
                        enterpriseTierUpgradeMsg
                    },
                )
                return Result.Enterprise(
                    tierDetails = tierDetails,
                    licenseId = details.licenseId,
                    region = details.region,
                )
            }

            val licenses = baicodeEndpoint().fetchLicenses()
            // Both a null and an empty license list fall through to the loadCodeAssist path.
            if (licenses?.isNotEmpty() == true) {
                return Result.EnterpriseOnboardingPending(licenses)
            }

            val settingsProjectId = service<AiPluginSettingsProvider>().caicProjectSettingState.value
            val request = LoadCodeAssistRequest()
            request.metadata = PluginInfoUtil.buildClientMetadata()
            // Use the passed projectId, falling back to the cache and then to the settings
            request.cloudaicompanionProject = projectId
                ?: InMemoryProjectIdCache.getInstance().get(authState.profileInfo.email)
                ?: settingsProjectId

            logger.info("Request to loadCodeAssist: ${request.toPrettyString()}")
            val (response, httpHeaders) = aiPluginApi.loadCodeAssist(request)
            // The trace ID is logged as "none" when the response headers do not carry one.
            val traceId = TrackingEvent.getTraceId(httpHeaders) ?: "none"
            logger.info("Response from loadCodeAssist: ${response.toPrettyString()}, trace ID: $traceId")

            // 2. Consumer Check (Paid Consumer)
            if (response.paidTier != null && response.paidTier.usesGcpTos != true) {
                return Result.Consumer(
                    tierDetails = TierDetails(
                        tierId = response.paidTier.id,
                        tierName = response.paidTier?.name,
                        upgradePath = response.paidTier?.upgradeSubscriptionText,
                    ),
                    isPaidTier = true,
                )
            }

            // 3. Consumer Check (Free Tier)
            // Check both currentTier (explicit) and allowedTiers (implicit default)
            val isFreeTier = response.currentTier?.id == FREE_TIER_ID ||
                             response.allowedTiers?.any { it.id == FREE_TIER_ID && it.isDefault == true } == true

            // The free tier is detected either by currentTier or by an allowed tier that is both
            // free-tier and explicitly default. For example, currentTier = null with allowedTiers
            // = [free-tier, isDefault = true] gives Consumer(isPaidTier = false), but isDefault =
            // null would not.
            if (isFreeTier) {
                 return Result.Consumer(
                    tierDetails = TierDetails(
                        tierId = FREE_TIER_ID,
                        tierName = freeTierDisplayName,
                        upgradePath = freeTierUpgradeMsg,
                    ),
                    isPaidTier = false,
                )
            }

            // Reached only when no enterprise license, paid consumer tier or free tier matched.
            return resolveBusinessTier(response, authState, traceId)
        } catch (e: Exception) {
            // Only GoogleJsonResponseException carries headers, so any other exception is logged
            // with trace ID "none".
            val g = e as? GoogleJsonResponseException
            val traceId = g?.headers?.let { TrackingEvent.getTraceId(it) } ?: "none"
            logger.warn("Failed to fetch product variant, trace ID: $traceId", e)
            return Result.Unknown
        }
    }

    // Has three outcomes: an onboarded business user (both currentTier and paidTier set), an
    // unlicensed Dasher user who must choose, or business onboarding still pending.
    private fun resolveBusinessTier(response: LoadCodeAssistResponse, authState: AuthState.Authorized, traceId: String): Result {
        // A missing cloudaicompanionProject is only logged. The branch still returns Business or
        // BusinessOnboardingPending.
        return if (response.currentTier != null && response.paidTier != null) {
            if (response.cloudaicompanionProject == null) {
                logger.error(
                    "CCPA onboarding protocol violation - " +
                            "cloudaicompanionProject must be set, trace ID: $traceId",
                )
            }
            // A project validation error takes precedence, and in that case the returned project
            // is not cached.
            if (response.projectValidationError != null) {
                Result.BusinessOnboardingPending(
                    projectValidationError = response.projectValidationError.message,
                    tierId = response.currentTier.id,
                )
            } else {
                // Caching the project lets later requests for this email reuse it when no
                // projectId is passed.
                response.cloudaicompanionProject?.let {
                    InMemoryProjectIdCache.getInstance().set(
                        email = authState.profileInfo.email,
                        projectId = it,
                    )
                }
                Result.Business(
                    tierDetails = TierDetails(
                        tierId = response.currentTier.id,
                        tierName = response.paidTier?.name,
                        upgradePath = response.paidTier?.upgradeSubscriptionText,
                    ),
                )
            }
        } else if (isUnlicensedDasher(response)) {
            // Picks the first business-capable tier whether or not it is default. It may be null
            // only if the earlier all-tiers check did not hold, which cannot happen on this
            // branch.
            val defaultBusinessTierId = response.allowedTiers?.firstOrNull {
                it.usesGcpTos == true || it.userDefinedCloudaicompanionProject == true
            }?.id

            Result.DasherUserChoice(enterpriseTierId = defaultBusinessTierId)
        } else {
            val businessTierRaw = response.allowedTiers?.find { tier ->
                (tier.usesGcpTos == true || tier.userDefinedCloudaicompanionProject == true) && tier.isDefault == true
            }
            // A missing default business tier is only logged. The result is still pending, with a
            // null tierId.
            if (businessTierRaw == null) {
                logger.error(
                    "CCPA onboarding protocol violation: enterprise tier must be " +
                            "present in allowed_tiers, trace ID: $traceId",
                )
            }
            Result.BusinessOnboardingPending(
                tierId = businessTierRaw?.id,
            )
        }
    }

  // Unlike fetchUserType, there is no free-tier check here: any response without a consumer-style
  // paid tier is reported as free tier. Passing a null projectId makes the request fall back to
  // the cache and then to settings.
  override suspend fun fetchConsumerUser(
    authState: AuthState.Authorized,
  ): UserInfoState {
    logger.debug("Fetching Consumer user")
    return try {
      val (response, _) = loadCodeAssist(authState, projectId = null)

      if (isPaidConsumer(response)) {
        UserInfoState.Resolved(
          GeminiUserInfo.Consumer(
            authorizedUser = authState,
            tierId = response.paidTier?.id,
            tierName = response.paidTier?.name,
            upgradePath = response.paidTier?.upgradeSubscriptionText,
            isPaidTier = true,
          ),
        )
      } else {
        UserInfoState.Resolved(
          GeminiUserInfo.Consumer(
            authorizedUser = authState,
            tierId = FREE_TIER_ID,
            tierName = freeTierDisplayName,
            upgradePath = freeTierUpgradeMsg,
            isPaidTier = false,
          ),
        )
      }
    } catch (e: Exception) {
      val traceId = (e as? GoogleJsonResponseException)?.headers?.let { TrackingEvent.getTraceId(it) } ?: "none"
      logger.warn("Failed to fetch Consumer info, trace ID: $traceId", e)
      UserInfoState.ErrorState(getCcpaErrorMessage(e), e)
    }
  }

  // Mirrors the first and last branches of resolveBusinessTier but has no Dasher branch, and it
  // resolves the pending tier through resolveBusinessTierId, which also accepts non-default tiers.
  override suspend fun fetchBusinessUser(
    authState: AuthState.Authorized,
    projectId: String?,
  ): UserInfoState {
    logger.debug("Fetching Business user")
    return try {
      // The second value of the pair is the trace ID string, not the headers.
      val (response, traceId) = loadCodeAssist(authState, projectId)

      if (response.currentTier != null && response.paidTier != null) {
        if (response.cloudaicompanionProject == null) {
          logger.error(
            "CCPA onboarding protocol violation - cloudaicompanionProject must be set, trace ID: $traceId",
          )
        }
        if (response.projectValidationError != null) {
          UserInfoState.BusinessOnboardingPending(
            authState = authState,
            tierId = response.currentTier.id,
            projectValidationError = response.projectValidationError.message,
          )
        } else {
          response.cloudaicompanionProject?.let {
            InMemoryProjectIdCache.getInstance().set(
              email = authState.profileInfo.email,
              projectId = it,
            )
          }
          UserInfoState.Resolved(
            GeminiUserInfo.Business(
              authorizedUser = authState,
              tierId = response.currentTier.id,
              tierName = response.paidTier.name,
              upgradePath = response.paidTier.upgradeSubscriptionText,
            ),
          )
        }
      } else {
        val businessTierId = resolveBusinessTierId(response)
        if (businessTierId == null) {
          logger.error(
            "CCPA onboarding protocol violation: business tier must be " +
              "present in allowed_tiers, trace ID: $traceId",
          )
        }
        UserInfoState.BusinessOnboardingPending(authState, businessTierId)
      }
    } catch (e: Exception) {
      val traceId = (e as? GoogleJsonResponseException)?.headers?.let { TrackingEvent.getTraceId(it) } ?: "none"
      logger.warn("Failed to fetch Business info, trace ID: $traceId", e)
      UserInfoState.ErrorState(getCcpaErrorMessage(e), e)
    }
  }

  // Builds the same request as fetchUserType, with the same project fallback order, and returns
  // the response paired with its trace ID. Exceptions propagate to the caller's catch block.
  private suspend fun loadCodeAssist(
    authState: AuthState.Authorized,
    projectId: String?,
  ): Pair<LoadCodeAssistResponse, String> {
    val settingsProjectId = service<AiPluginSettingsProvider>().caicProjectSettingState.value
    val loadCodeAssistRequest = LoadCodeAssistRequest()
    loadCodeAssistRequest.metadata = PluginInfoUtil.buildClientMetadata()
    loadCodeAssistRequest.cloudaicompanionProject = projectId
      ?: InMemoryProjectIdCache.getInstance().get(authState.profileInfo.email)
      ?: settingsProjectId

    logger.info("Request to loadCodeAssist: ${loadCodeAssistRequest.toPrettyString()}")
    val (response, httpHeaders) = aiPluginApi.loadCodeAssist(loadCodeAssistRequest)
    val traceId = TrackingEvent.getTraceId(httpHeaders) ?: "none"
    logger.info(
      "Response from loadCodeAssist: ${response.toPrettyString()}, trace ID: $traceId",
    )

    return response to traceId
  }

  private fun isPaidConsumer(response: LoadCodeAssistResponse) =
    response.paidTier != null && response.paidTier.usesGcpTos != true

  // Prefers a business-capable tier marked default, otherwise takes the first business-capable
  // one. For example, [A(usesGcpTos), B(userDefined, default)] gives B; if neither is default it
  // gives A; with no such tier it gives null.
  private fun resolveBusinessTierId(response: LoadCodeAssistResponse): String? =
    response.allowedTiers?.find { tier ->
      (tier.usesGcpTos == true || tier.userDefinedCloudaicompanionProject == true) && tier.isDefault == true
    }?.id ?: response.allowedTiers?.find { tier ->
      tier.usesGcpTos == true || tier.userDefinedCloudaicompanionProject == true
    }?.id

  // A null license list becomes empty, so this returns EnterpriseOnboardingPending with no
  // licenses rather than an error. Every resolved license gets the shared enterprise upgrade
  // message.
  override suspend fun fetchEnterpriseUser(authState: AuthState.Authorized): UserInfoState{
    logger.debug("Fetching Enterprise user")
    return try {
      val licenses = baicodeEndpoint().fetchLicenses() ?: emptyList()
      val resolvedLicenses = licenses.map { license ->
        ResolvedLicense(
          userTier = license.userTier,
          tierDisplayName = license.tierDisplayName,
          projectId = license.projectId,
          location = license.location,
          upgradePath = enterpriseTierUpgradeMsg,
        )
      }
      UserInfoState.EnterpriseOnboardingPending(authState, resolvedLicenses)
    } catch (e: Exception) {
      val traceId = (e as? GoogleJsonResponseException)?.headers?.let { TrackingEvent.getTraceId(it) } ?: "none"
      logger.warn("Failed to fetch Enterprise info, trace ID: $traceId", e)
      // Uses the raw exception message, not getCcpaErrorMessage as the consumer and business paths
      // do.
      UserInfoState.ErrorState(e.message, e)
    }
  }

  // This is true only with no current tier, at least one allowed tier, and every allowed tier
  // business-capable. A single free tier in the list makes it false.
  private fun isUnlicensedDasher(response: LoadCodeAssistResponse): Boolean =
    response.currentTier == null &&
    !response.allowedTiers.isNullOrEmpty() &&
    response.allowedTiers.all { tier ->
      tier.userDefinedCloudaicompanionProject == true || tier.usesGcpTos == true
    }

  // JSON API errors are formatted together with their trace ID, which may be null here. Any other
  // throwable falls back to its own message, which may be null.
  private fun getCcpaErrorMessage(throwable: Throwable): String? {
    return if (throwable is GoogleJsonResponseException) {
      val traceId = throwable.headers?.let { TrackingEvent.getTraceId(it) }
      fromGoogleJsonResponseException(
        response = throwable,
        traceId = traceId,
      ).formatErrorMessage()
    } else {
      throwable.message
    }
  }

  // The display strings are resolved from the bundle once, when the class is first initialized.
  // enterpriseTierUpgradeMsg and FREE_TIER_ID are visible outside the class.
  companion object {
    const val FREE_TIER_ID = "free-tier"
    private val freeTierDisplayName =
      message("sml.gias.tier.free.display.name")
    private val freeTierUpgradeMsg =
      message("sml.gias.tier.free.upgrade.message")
    val enterpriseTierUpgradeMsg =
      message("sml.gias.tier.enterprise.upgrade.message")
  }
}
