/*
 * Converts the backend's flat list of settings into nested maps: group, then setting name, then
 * value.
 */
package com.android.studio.ml.backends.baicode.admincontrols

import com.google.aiplugin.agents.permissions.controls.SettingGroups
import com.google.cloud.businessaicode.FetchConfigResponse

/** Turns the backend's admin controls into the agents' permission settings, grouped as the admin grouped them. */
object AdminControlsMapper {
  /**
   * Within a group, a repeated setting name keeps its last value.
   */
  fun toPermissionSettings(config: FetchConfigResponse): SettingGroups =
    SettingGroups(config.settingsList.groupBy { it.group }.mapValues { (_, settings) -> settings.associate { it.name to it.value } })
}
