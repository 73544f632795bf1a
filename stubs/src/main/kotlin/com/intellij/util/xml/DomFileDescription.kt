// Stand-in for the platform's DOM file descriptions (com.intellij.util.xml.DomFileDescription): the
// root tag and element class of the XML files a plug-in claims, registered on the host's
// dom.fileMetaData extension point and asked through [findFor].
package com.intellij.util.xml

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.psi.xml.XmlFile

abstract class DomFileDescription<T>(val rootElementClass: Class<T>, val rootTagName: String) {
  private val namespacePolicies = linkedMapOf<String, String>()

  protected open fun initializeFileDescription() {}

  protected fun registerNamespacePolicy(key: String, namespace: String) {
    namespacePolicies[key] = namespace
  }

  /** Whether this description handles [file]; by default, a file whose root tag is [rootTagName]. */
  open fun isMyFile(file: XmlFile, module: Module?): Boolean = file.rootTag?.name == rootTagName

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<DomFileDescription<*>> = ExtensionPointName.create("com.intellij.dom.fileMetaData")

    /** The registered description that claims [file], initialized. */
    fun findFor(file: XmlFile): DomFileDescription<*>? =
      EP_NAME.extensionList.firstOrNull { it.isMyFile(file, null) }?.also { it.initializeFileDescription() }
  }
}
