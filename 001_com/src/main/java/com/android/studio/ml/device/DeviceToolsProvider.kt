/*
 * Maps each device-related tool set id to the tool class that serves it, registering all of them
 * when the provider is built; most registrations pass a lambda that reads a studio flag.
 */
package com.android.studio.ml.device

import com.android.tools.idea.flags.StudioFlags
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId

class DeviceToolsProvider : AbstractToolsProvider() {
  init {
    register(ToolSetId.LIST_DEVICES, ListDevicesTool::class) { StudioFlags.STUDIOBOT_DEVICE_TOOLS.get() }
    register(ToolSetId.CONNECT_DEVICE, ConnectDeviceTool::class) { StudioFlags.STUDIOBOT_DEVICE_TOOLS.get() }
    // Registered without a flag lambda, as is the pull tool.
    register(ToolSetId.LOGCAT, LogcatTool::class)
    register(ToolSetId.SCREENSHOT, ScreenshotTool::class) { StudioFlags.STUDIOBOT_SCREENSHOT_TOOL.get() }
    register(ToolSetId.UI_STATE, UiStateTool::class) { StudioFlags.STUDIOBOT_UI_STATE_TOOLS.get() }
    // Shares the UI state flag, so input and UI state tools switch together.
    register(ToolSetId.ADB_SHELL_INPUT, AdbShellInputTool::class) { StudioFlags.STUDIOBOT_UI_STATE_TOOLS.get() }
    register(ToolSetId.ADB_PULL, AdbPullTool::class)
    register(ToolSetId.WAIT, WaitTool::class) { StudioFlags.STUDIOBOT_WAIT_TOOL.get() }
  }
}
