/*
 * Defines the settings page for the shell sandbox, whose UI edits the application-wide
 * ShellSandboxSettings instance.
 */
package com.android.studio.ml.bot.sandbox

import com.android.studio.ml.SmlBundle
import com.google.studiobot.agentsdk.sandbox.ShellSandboxSettings
import com.intellij.openapi.options.ConfigurableBase

import org.jetbrains.annotations.NonNls

/** Shell-Sandbox Settings-UI Panel */
class ShellSandboxConfigurable :
  ConfigurableBase<ShellSandboxSettingsUi, ShellSandboxSettings>(
    ID,
    displayName(),
    ID,
  ) {

  override fun getSettings() = ShellSandboxSettings.getInstance()

  override fun createUi() = ShellSandboxSettingsUi(getSettings())

  companion object {
    // Passed as both the configurable's ID and its help topic.
    @NonNls const val ID = "com.android.studio.ml.sandbox"

    fun displayName(): String = SmlBundle.message("sml.studiobot.settings.sandbox.title")
  }
}
