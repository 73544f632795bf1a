/*
 * Stores each account's tier across restarts: read by authorized user, written whole, cleared by
 * email.
 */
package com.android.studio.ml

import com.intellij.openapi.components.service

/** Keeps each account's tier (its [GeminiUserInfo]) across restarts, so it is fetched once. */
interface GiasUserInfoPersister {
  /**
   * Null when nothing is stored for this account.
   */
  fun getUserInfo(user: Authenticator.AuthState.Authorized): GeminiUserInfo?

  fun storeUserInfo(userInfo: GeminiUserInfo)

  fun clearUserInfo(email: String)

  companion object {
    fun getInstance(): GiasUserInfoPersister = service()
  }
}
