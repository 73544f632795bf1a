/*
 * Binds one check box to the sandbox flag of ShellSandboxSettings, following the settings page's
 * cycle. reset copies the stored value into the box, isModified compares the two, and apply writes
 * the box back.
 */
package com.android.studio.ml.bot.sandbox

import com.android.studio.ml.SmlBundle
import com.google.studiobot.agentsdk.sandbox.ShellSandboxSettings
import com.intellij.openapi.options.ConfigurableUi
import com.intellij.ui.dsl.builder.panel
import javax.swing.JCheckBox
import javax.swing.JComponent

/** The Shell Sandbox page: one check box, whether the agent's shell commands run in a sandbox. */
class ShellSandboxSettingsUi(settings: ShellSandboxSettings) : ConfigurableUi<ShellSandboxSettings> {
  /**
   * Seeded from the settings given at construction, so the box shows the stored value even before
   * the first reset.
   */
  private val sandboxed = JCheckBox(SmlBundle.message("sml.studiobot.settings.sandbox.enabled"), settings.isSandboxEnabled)
  private val component = panel { row { cell(sandboxed) } }

  override fun reset(settings: ShellSandboxSettings) {
    sandboxed.isSelected = settings.isSandboxEnabled
  }

  override fun isModified(settings: ShellSandboxSettings): Boolean = sandboxed.isSelected != settings.isSandboxEnabled

  override fun apply(settings: ShellSandboxSettings) {
    settings.isSandboxEnabled = sandboxed.isSelected
  }

  override fun getComponent(): JComponent = component
}
