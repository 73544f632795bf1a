// Stand-in for the IntelliJ Platform's settings pages (com.intellij.openapi.options): a page's
// Swing form with modified/apply/reset, and the provider that plugin.xml names to create one. The
// stand-in host lists the registered pages in its Settings dialog.
package com.intellij.openapi.options

import javax.swing.JComponent

interface UnnamedConfigurable {
  fun createComponent(): JComponent?

  fun isModified(): Boolean

  @Throws(ConfigurationException::class)
  fun apply()

  fun reset() {}

  fun disposeUIResources() {}
}

interface Configurable : UnnamedConfigurable {
  fun getDisplayName(): String

  /** A page that tells whether it is the project's or the application's. */
  interface VariableProjectAppLevel {
    fun isProjectLevel(): Boolean
  }
}

interface SearchableConfigurable : Configurable {
  fun getId(): String
}

abstract class ConfigurableProvider {
  abstract fun createConfigurable(): Configurable?

  open fun canCreateConfigurable(): Boolean = true
}

/**
 * Takes a message alone; the platform's ConfigurationException also takes a title.
 */
class ConfigurationException(message: String) : Exception(message)
