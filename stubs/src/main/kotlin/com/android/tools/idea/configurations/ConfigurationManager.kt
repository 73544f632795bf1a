// Stand-in for the Android IDE's configuration manager (com.android.tools.idea.configurations): the
// configuration of each file of a module.
package com.android.tools.idea.configurations

import com.android.tools.configurations.Configuration
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile

class ConfigurationManager private constructor(private val module: Module) {
  /**
   * Builds a new configuration on each call and ignores file; the IDE's manager keeps one per
   * file.
   */
  fun getConfiguration(file: VirtualFile): Configuration = Configuration(module)

  companion object {
    @JvmStatic fun getOrCreateInstance(module: Module): ConfigurationManager = ConfigurationManager(module)
  }
}
