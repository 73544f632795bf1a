/*
 * Supplies a new shell sandbox settings page each time the platform asks for one.
 */
package com.android.studio.ml.bot.sandbox

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableProvider

class ShellSandboxConfigurableProvider : ConfigurableProvider() {
  override fun createConfigurable(): Configurable = ShellSandboxConfigurable()
}
