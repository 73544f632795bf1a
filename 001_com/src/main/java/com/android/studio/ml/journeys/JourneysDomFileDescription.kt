/*
 * Describes XML files with a journey root element to the IntelliJ DOM framework, binding them to
 * JourneyDomElement and registering the standard xml namespace under the key "xml".
 */
package com.android.studio.ml.journeys

import com.intellij.openapi.module.Module
import com.intellij.psi.xml.XmlFile
import com.intellij.util.xml.DomFileDescription

internal class JourneysDomFileDescription : DomFileDescription<JourneyDomElement>(
  JourneyDomElement::class.java,
  "journey",
) {

  override fun initializeFileDescription() {
    registerNamespacePolicy("xml", "http://www.w3.org/XML/1998/namespace")
  }

  override fun isMyFile(file: XmlFile, module: Module?): Boolean {
    // Both checks must pass, so no file is claimed while Journeys is disabled.
    return JourneyUtils.isJourneysEnabled() &&
             JourneyUtils.hasJourneyRootTag(file)
  }
}
