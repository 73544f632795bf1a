/*
 * Application service that opens an upgrade link in the browser. getInstance returns the single
 * application-level instance.
 */
package com.android.studio.ml.modelproviders.gemini

import com.android.studio.ml.UserTierUpgradeEvent
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/** The user's Gemini tier: upgrades start from the backend's upgrade links. */
@Service(Service.Level.APP)
class UserTierStatusService {
  /** Opens the upgrade page [url], which the user reached through [upgradeFlow]. */
  fun onUpgradeClick(upgradeFlow: UserTierUpgradeEvent.UpgradeFlow, url: String) {
    BrowserUtil.browse(url)
  }

  companion object {
    fun getInstance(): UserTierStatusService = service()
  }
}
