// Stand-in for the IntelliJ Platform's update settings (com.intellij.openapi.updateSettings.impl.UpdateSettings):
// the update channel the user follows, which -Dstandin.updateChannel names (RELEASE by default).
package com.intellij.openapi.updateSettings.impl

enum class ChannelStatus { EAP, MILESTONE, BETA, RELEASE }

class UpdateSettings {
  val selectedChannelStatus: ChannelStatus
    get() = ChannelStatus.valueOf(System.getProperty("standin.updateChannel", ChannelStatus.RELEASE.name))

  companion object {
    private val instance = UpdateSettings()

    @JvmStatic fun getInstance(): UpdateSettings = instance
  }
}
