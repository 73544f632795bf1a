/*
 * Persists Gemini user info per account email as IDE persistent state in an XML file, converting
 * each GeminiUserInfo subtype to a string-typed UserEntryState and back. Reads check the
 * structured userEntries map first and fall back to the legacy entries map only when the email has
 * no structured entry. Storing writes the structured entry and removes the legacy one, so an
 * account moves over on its first store; clearing removes both.
 */
package com.android.studio.ml

import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.diagnostic.logger

@State(name = "ProductVariantPersister", storages = [Storage("studiobot-product-variants.xml")])
class GiasUserInfoPersisterImpl : SimplePersistentStateComponent<GiasUserInfoPersisterImpl.State>(State()),
                                  GiasUserInfoPersister {
  /**
   * A structured entry with a null or unknown type returns null without consulting the legacy map;
   * for example, type "EnterpriseV2" builds an Enterprise with the stored license and region.
   */
  override fun getUserInfo(user: Authenticator.AuthState.Authorized): GeminiUserInfo? {
    val email = user.profileInfo.email
    state.userEntries[email]?.let { entry ->
      val type = entry.type ?: return null
      return when (type) {
        CONSUMER -> GeminiUserInfo.Consumer(
          user, entry.tierId, entry.tierName, entry.upgradePath, entry.isPaidTier
        )
        ENTERPRISE -> GeminiUserInfo.Business(
          user, entry.tierId, entry.tierName, entry.upgradePath
        )
        ENTERPRISE_V2 -> GeminiUserInfo.Enterprise(
          user, entry.tierId, entry.tierName, entry.upgradePath, entry.license, entry.region
        )
        else -> null
      }
    }
    // Legacy values record only the variant, so the result is built from the user alone.
    return when (val v = state.entries[email]) {
      FREE -> GeminiUserInfo.Consumer(user)
      BUSINESS -> GeminiUserInfo.Business(user)
      null -> null
      else -> {
        logger<GiasUserInfoPersisterImpl>().warn("Unexpected serialized value: $v")
        null
      }
    }
  }

  override fun storeUserInfo(userInfo: GeminiUserInfo) {
    val email = userInfo.authorizedUser.profileInfo.email
    state.userEntries[email] = userInfo.toUserEntryState()
    // Make sure we aren't storing the unprocessed entry.
    state.entries.remove(email)
  }

  override fun clearUserInfo(email: String) {
    state.userEntries.remove(email)
    // Also drop any legacy entry.
    state.entries.remove(email)
  }

  /**
   * Business entries never set isPaidTier, license or region, so those stay at their defaults.
   */
  fun GeminiUserInfo.toUserEntryState(): UserEntryState {
    val entryState = UserEntryState()
    entryState.tierId = tierId
    entryState.tierName = tierName
    entryState.upgradePath = upgradePath
    when (this) {
      is GeminiUserInfo.Consumer -> {
        entryState.type = CONSUMER
        entryState.isPaidTier = isPaidTier
      }

      is GeminiUserInfo.Business -> {
        entryState.type = ENTERPRISE
      }

      is GeminiUserInfo.Enterprise -> {
        entryState.type = ENTERPRISE_V2
        entryState.license = licenseId
        entryState.region = region
      }
    }
    return entryState
  }

  /**
   * BaseState delegates let the component track changes and serialize both maps.
   */
  class State : BaseState() {
    // Legacy entries; moved over to userEntries when user info is stored.
    internal var entries by map<String, String>()
    internal var userEntries by map<String, UserEntryState>()
  }

  class UserEntryState : BaseState() {
    var type by string()
    var tierId by string()
    var tierName by string()
    var upgradePath by string()
    var isPaidTier by property(false)
    var license by string()
    var region by string()
  }

  /**
   * These strings are what gets saved, so renaming one makes existing saved entries read back as
   * null.
   */
  private companion object {
    const val CONSUMER = "Consumer"

    const val FREE = "Free"
    const val ENTERPRISE = "Enterprise"
    const val ENTERPRISE_V2 = "EnterpriseV2"

    const val BUSINESS = "GeminiForBusiness"
  }
}
