// Stand-in for the IntelliJ Platform's language extension bean (com.intellij.lang.LanguageExtensionPoint):
// one `<lang.X language="..." implementationClass="..."/>` entry of plugin.xml, keyed by its language.
// The stand-in host registers the language extension points with it, so the core's LanguageExtension
// (LanguageCommenters, LanguageFolding, ...) finds the plug-in's entries.
package com.intellij.lang

import com.intellij.openapi.extensions.CustomLoadingExtensionPointBean
import com.intellij.util.KeyedLazyInstance
import com.intellij.util.xmlb.annotations.Attribute

class LanguageExtensionPoint<T> : CustomLoadingExtensionPointBean<T>(), KeyedLazyInstance<T> {
  @Attribute("language") @JvmField var language: String? = null

  @Attribute("implementationClass") @JvmField var implementationClass: String? = null

  override fun getKey(): String = language!!

  override fun getImplementationClassName(): String? = implementationClass
}
