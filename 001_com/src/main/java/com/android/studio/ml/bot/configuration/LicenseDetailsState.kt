/*
 * Keeps the same license fields as IntelliJ BaseState string properties, each nullable and null by
 * default.
 */
package com.android.studio.ml.bot.configuration

import com.intellij.openapi.components.BaseState

class LicenseDetailsState : BaseState() {
  var licenseId: String? by string()
  var tierId: String? by string()
  var tierDisplayName: String? by string()
  var upgradePath: String? by string()
  var region: String? by string()
}
