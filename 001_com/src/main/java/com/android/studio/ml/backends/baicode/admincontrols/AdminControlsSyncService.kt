/*
 * Keeps baicode admin controls in sync for enterprise users and applies them to the shared
 * permission settings. Once initialize starts it, a collector on the user info flow fetches the
 * settings every five minutes while the user has a license ID and region. Each successful fetch is
 * stored as JSON in persisted state, and that copy is used whenever a later fetch yields nothing.
 * When no settings can be found, the permission settings are cleared to null.
 * getAdminControlSetting can also be called directly for a single sync.
 */
package com.android.studio.ml.backends.baicode.admincontrols

import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.GeminiUserInfoProvider
import com.android.studio.ml.backends.baicode.BaicodeEndpoint
import com.google.aiplugin.agents.permissions.controls.AdminPermissionSettings
import com.google.aiplugin.agents.permissions.controls.SettingGroups
import com.google.gson.Gson
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

/**
 * Application level service that syncs admin controls for baicode.
 *
 * In environments where the user is not connected to a network, baicode will continue to work with
 * the cached admin controls.
 */
@com.intellij.openapi.components.State(name = "BaicodeAdminControlsSyncService", storages = [Storage("admin-controls.xml")])
@Service(Service.Level.APP)
class AdminControlsSyncService
/**
 * Each provider lambda is called at the point of use, not once at construction.
 */
internal constructor(
  private val scope: CoroutineScope,
  private val userInfoProvider: () -> GeminiUserInfoProvider,
  private val baicodeEndpointProvider: () -> BaicodeEndpoint,
  private val adminPermissionSettingsProvider: () -> AdminPermissionSettings,
) : SimplePersistentStateComponent<AdminControlsSyncService.State>(State()) {

  constructor(
    scope: CoroutineScope
  ) : this(
    scope,
    userInfoProvider = { GeminiUserInfoProvider.current() },
    baicodeEndpointProvider = { BaicodeEndpoint.getInstance() },
    adminPermissionSettingsProvider = { AdminPermissionSettings.getInstance() },
  )

  /** Persistent state for caching admin controls by project ID, location and tier ID. */
  class State : BaseState() {
    // Keyed by cacheKey; each value is the Gson JSON of a SettingGroups.
    var adminSettings by map<String, String>()
  }

  private val logger = thisLogger()
  // getAndSet makes only the first initialize call start the collector, so repeated calls never
  // start a second sync loop.
  private val initialized = AtomicBoolean(false)
  private val gson = Gson()

  fun initialize() {
    if (initialized.getAndSet(true)) {
      return
    }

    // Non-enterprise users become null. transformLatest cancels the running block when a new user
    // info value arrives, so only the loop for the latest user runs.
    userInfoProvider()
      .userInfo
      .map { if (with(GeminiUserInfo) { it.isEnterprise() }) it as GeminiUserInfo.Enterprise else null }
      .transformLatest<GeminiUserInfo.Enterprise?, Unit> { enterpriseUserInfo ->
        val licenseId = enterpriseUserInfo?.licenseId
        val region = enterpriseUserInfo?.region
        val tierId = enterpriseUserInfo?.tierId

        // The license ID serves as the project ID and the region as the location. A null user or a
        // blank value skips the loop and goes straight to clearing the settings.
        if (!licenseId.isNullOrBlank() && !region.isNullOrBlank()) {
          // The loop has no exit, so the clearing line below runs only when this condition is
          // false.
          while (true) {
            getAdminControlSetting(licenseId, region, tierId)
            // Cancellation from transformLatest typically ends the loop here during the wait.
            delay(SYNC_INTERVAL)
          }
        }

        adminPermissionSettingsProvider().setPermissionSettings(null)
      }
      .launchIn(scope)
  }

  /**
   * Fetches admin control settings for a specific project from the backend, falling back to the
   * last cached settings if the fetch fails. Applies the settings and returns whether any were found.
   */
  suspend fun getAdminControlSetting(projectId: String, location: String, tierId: String?): Boolean {
    // A non-null fetch result is cached and used. Both a failed fetch and a null result from
    // fetchConfig fall back to the cache, and the log line is written only when a cached copy
    // exists.
    val settings =
      fetchSettingsFromBackend(projectId, location, tierId)?.also { fetchedSettings ->
        saveCachedSettings(projectId, location, tierId, fetchedSettings)
      }
        ?: getCachedSettings(projectId, location, tierId)?.also {
          logger.info(
            "Periodic admin controls check was not successful for project $projectId; falling back to last fetched settings."
          )
        }

    // The return is true for fresh and cached settings alike.
    if (settings != null) {
      adminPermissionSettingsProvider().setPermissionSettings(settings)

      return true
    }

    // Set admin settings to null to indicate no settings are available
    adminPermissionSettingsProvider().setPermissionSettings(null)

    return false
  }

  private suspend fun fetchSettingsFromBackend(projectId: String, location: String, tierId: String?) =
    try {
      baicodeEndpointProvider().fetchConfig(projectId, location, tierId)?.let {
        AdminControlsMapper.toPermissionSettings(it)
      }
    } catch (e: Exception) {
      logger.warn("Failed to fetch baicode admin controls for project $projectId at location $location", e)
      null
    }

  private fun getCachedSettings(projectId: String, location: String, tierId: String?): SettingGroups? {
    // A missing key returns null without touching Gson.
    val json = state.adminSettings[cacheKey(projectId, location, tierId)] ?: return null

    return try {
      gson.fromJson(json, SettingGroups::class.java)
    } catch (e: Exception) {
      logger.warn("Failed to deserialize cached admin controls for project $projectId", e)
      null
    }
  }

  private fun saveCachedSettings(projectId: String, location: String, tierId: String?, settings: SettingGroups) {
    try {
      state.adminSettings[cacheKey(projectId, location, tierId)] = gson.toJson(settings)
    } catch (e: Exception) {
      logger.warn("Failed to serialize admin controls for project $projectId", e)
    }
  }

  // For example, projectId "p", location "us" and a null tierId give the key "p:us:null".
  private fun cacheKey(projectId: String, location: String, tierId: String?) = "$projectId:$location:$tierId"

  companion object {
    /**
     * The wait is counted from the end of each sync attempt, not from its start.
     */
    private val SYNC_INTERVAL = 5.minutes

    fun getInstance(): AdminControlsSyncService = service()
  }
}
