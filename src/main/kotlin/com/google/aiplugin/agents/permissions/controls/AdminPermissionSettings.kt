/*
 * Holds the admin's permission settings in one app-wide StateFlow, which setPermissionSettings
 * replaces whole. Readers collect permissionSettings to react to each change.
 */
package com.google.aiplugin.agents.permissions.controls

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The agents' permission settings that an enterprise admin sets, by group and name; none when null. */
data class SettingGroups(val groups: Map<String, Map<String, String>> = emptyMap())

/** The admin's permission settings now in force for the agents; null while the admin sets none. */
@Service(Service.Level.APP)
class AdminPermissionSettings {
  private val settings = MutableStateFlow<SettingGroups?>(null)
  /**
   * A read-only view of the same flow. Setting a SettingGroups equal to the current one emits
   * nothing, since StateFlow skips equal values.
   */
  val permissionSettings: StateFlow<SettingGroups?> = settings

  fun setPermissionSettings(settingGroups: SettingGroups?) {
    settings.value = settingGroups
  }

  companion object {
    fun getInstance(): AdminPermissionSettings = service()
  }
}
