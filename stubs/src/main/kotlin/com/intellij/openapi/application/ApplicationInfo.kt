// Stand-in for the IntelliJ Platform's product information (com.intellij.openapi.application.ApplicationInfo):
// the core jar holds an abstract copy with only isEssentialPlugin, so this one comes first on the class
// path and adds getInstance(), the version name, which -Dstandin.versionName sets, and the version
// number, which -Dstandin.version sets.
package com.intellij.openapi.application

import com.intellij.openapi.extensions.PluginId

abstract class ApplicationInfo {
  abstract fun isEssentialPlugin(pluginId: PluginId): Boolean

  open val versionName: String
    get() = System.getProperty("standin.versionName", "Stand-in IDE")

  open val strictVersion: String
    get() = System.getProperty("standin.version", "1.0.0.0")

  companion object {
    private val instance = object : ApplicationInfo() {
      // Always false here; the platform answers true for the essential plugins its
      // ApplicationInfo.xml lists.
      override fun isEssentialPlugin(pluginId: PluginId): Boolean = false
    }

    @JvmStatic fun getInstance(): ApplicationInfo = instance
  }
}
