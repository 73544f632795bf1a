/*
 * Persists Studio Bot settings per email as IntelliJ component state and republishes them as
 * immutable snapshots through coroutine state flows. Each setter goes through a synchronized
 * update that changes the mutable BaseState entry for an email, then replaces that email's
 * UserSettings snapshot in one shared MutableStateFlow map. loadState rebuilds the whole snapshot
 * map from persisted state. Readers either query the current map directly or get a cached
 * per-email flow derived from it, which falls back to a default UserSettings while the email has
 * no entry.
 */
package com.android.studio.ml.bot.configuration

import com.android.studio.ml.GeminiUserInfo
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.util.coroutines.flow.mapStateIn
import java.util.concurrent.ConcurrentHashMap
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

@com.intellij.openapi.components.State(name = "StudioBotUserSettings", storages = [Storage("studiobot-user-settings.xml")])
class StudioBotUserSettingsImpl(private val coroutineScope: CoroutineScope) :
  SimplePersistentStateComponent<StudioBotUserSettingsImpl.State>(State()), StudioBotUserSettings {
  private val logger: Logger = Logger.getInstance(StudioBotUserSettingsImpl::class.java)

  private val allUserSettings =
    MutableStateFlow<PersistentMap<String, UserSettings>>(persistentMapOf())

  /**
   * Caches one derived flow per email, so repeated calls share it instead of starting another
   * mapStateIn in coroutineScope each time.
   */
  private val settingsFlowCache = ConcurrentHashMap<String, StateFlow<UserSettings>>()

  override fun getSettingsFlow(email: String): StateFlow<UserSettings> =
    settingsFlowCache.getOrPut(email) {
      allUserSettings.mapStateIn(coroutineScope) { it[email] ?: UserSettings() }
    }

  override fun setIsOnboardingCompleted(
    email: String,
    userType: GeminiUserInfo.UserType,
    completed: Boolean,
  ) {
    // The boolean is stored as a version number: true gives 1 and false gives 0, keyed by
    // userType.key.
    val versionNumber = if (completed) 1 else 0
    logger.info("Setting onboardedVersion to $versionNumber for user $email and userType $userType")

    update(email) {
      onboarding.onboardingVersions[userType.key] = versionNumber
    }
  }

  /**
   * This overload writes the top-level onboardedVersion rather than the per-user-type map, so the
   * two overloads do not affect each other.
   */
  override fun setIsOnboardingCompleted(email: String, completed: Boolean) {
    val versionNumber = if (completed) 1 else 0
    logger.info("Setting legacy onboardedVersion to $versionNumber for user $email")

    update(email) {
      onboardedVersion = versionNumber
    }
  }

  override fun setIsPrivacyBannerDismissed(
    email: String,
    userType: GeminiUserInfo.UserType,
    dismissed: Boolean,
  ) {
    val versionNumber = if (dismissed) 1 else 0
    logger.info("Setting privacyBannerVersion to $versionNumber for user $email and userType $userType")

    update(email) {
      onboarding.privacyBannerVersions[userType.key] = versionNumber
    }
  }

  override fun setIsPrivacyBannerDismissed(email: String, dismissed: Boolean) {
    val versionNumber = if (dismissed) 1 else 0
    logger.info("Setting legacy privacyBannerVersion to $versionNumber for user $email")

    update(email) {
      privacyBannerVersion = versionNumber
    }
  }

  override fun isOnboardingCompleted(email: String, userType: GeminiUserInfo.UserType): Boolean {
    // An email that was never updated or loaded reads as not completed.
    val userSettings = allUserSettings.value[email] ?: return false
    return userSettings.onboarding.isOnboardingCompleted(userType)
  }

  override fun isOnboardingCompleted(email: String): Boolean {
    val userSettings = allUserSettings.value[email]
    // A missing email gives null here, which becomes false.
    return userSettings?.isOnboardingCompleted ?: false
  }

  override fun setSelectedLicense(email: String, licenseDetails: LicenseDetails?) {
    logger.info("Setting selectedLicense to $licenseDetails for user $email")
    update(email) {
      // Passing null clears the stored license; otherwise each field is copied into a persistable
      // LicenseDetailsState.
      this.licenseDetails = licenseDetails?.let { details -> LicenseDetailsState().apply {
        licenseId = details.licenseId
        tierId = details.tierId
        tierDisplayName = details.tierDisplayName
        upgradePath = details.upgradePath
        region = details.region
      } }
    }
  }

  /**
   * Synchronized so that changing the shared persistent state and publishing its snapshot happen
   * as one step; otherwise two concurrent updates could publish their snapshots out of order.
   */
  @Synchronized
  private fun update(email: String, block: UserSettingsState.() -> Unit) {
    // Creates the email's entry on first write, so setters never need an existing entry.
    val userState = state.userSettingsByEmail.getOrPut(email) { UserSettingsState() }

    // Execute the update logic within this synchronized block
    userState.block()
    // The snapshot is rebuilt after the block because UserSettingsState is mutable while the flow
    // holds copies.
    allUserSettings.update { it.put(email, userState.toUserSettings()) }
  }

  override fun loadState(state: State) {
    super.loadState(state)
    // Replaces the entire map, dropping emails absent from the loaded state; cached flows still
    // follow it because they derive from allUserSettings.
    allUserSettings.value = state.userSettingsByEmail.mapValues { it.value.toUserSettings() }.toPersistentMap()
  }

  class State : BaseState() {
    var userSettingsByEmail by map<String, UserSettingsState>()
  }

  class UserSettingsState : BaseState() {
    var onboarding by property(OnboardingSettingsState())

    /**
     * Null means no license is selected.
     */
    var licenseDetails by property<LicenseDetailsState?>(null)

    var onboardedVersion by property(0)

    var privacyBannerVersion by property(0)

    class OnboardingSettingsState : BaseState() {
      var onboardingVersions: MutableMap<String, Int> by map()

      var privacyBannerVersions: MutableMap<String, Int> by map()

      // toMap copies the maps, so later writes to the persisted maps leave published snapshots
      // unchanged.
      fun toSnapshot(): OnboardingSettings = OnboardingSettings(
        onboardingVersions = onboardingVersions.toMap(),
        privacyBannerVersions = privacyBannerVersions.toMap(),
      )
    }

    fun toUserSettings(): UserSettings {
      val onboardingVersions = onboarding.toSnapshot()
      // Null stored fields become empty strings in the snapshot.
      val licenseDetails = licenseDetails?.let {
        LicenseDetails(
          licenseId = it.licenseId ?: "",
          tierId = it.tierId ?: "",
          tierDisplayName = it.tierDisplayName ?: "",
          upgradePath = it.upgradePath ?: "",
          region = it.region ?: ""
        )
      }
      return UserSettings(
        onboarding = onboardingVersions,
        licenseDetails = licenseDetails,
        onboardedVersion = onboardedVersion,
        privacyBannerVersion = privacyBannerVersion
      )
    }
  }
}
