/*
 * Turns provider settings into XML text and back for IntelliJ XML serialization. Reading parses
 * the text, takes the concrete settings class from the first registered configuration that accepts
 * the root tag name, and deserializes into it. Failures are logged, not thrown: reading returns
 * null and writing returns an empty string.
 */
package com.android.studio.ml.modelproviders.data

import com.android.studio.ml.modelproviders.contract.ModelProviderSettingsConfiguration
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.JDOMUtil
import com.intellij.util.xmlb.Converter
import com.intellij.util.xmlb.XmlSerializer
import java.io.StringReader
import org.jdom.Element

class ProviderSettingsConverter : Converter<ProviderSettings>() {
  override fun fromString(value: String): ProviderSettings? {
    // Blank input, including the empty string written after a failed serialization, reads back as
    // no settings.
    if (value.isBlank()) {
      return null
    }

    try {
      val element: Element = JDOMUtil.load(StringReader(value))
      // Registration order decides the class when several configurations accept the same tag.
      val dataClass =
        ModelProviderSettingsConfiguration.modelProviderSettingsConfigurations()
          .firstNotNullOfOrNull { config -> config.canHandleProviderSettingsTag(element.name) }

      if (dataClass == null) {
        Logger.getInstance(ProviderSettingsConverter::class.java)
          .warn("Failed to find provider data class for tag: ${element.name}")
        return null
      }
      return XmlSerializer.deserialize(element, dataClass)
    } catch (e: Exception) {
      Logger.getInstance(ProviderSettingsConverter::class.java)
        .warn("Failed to deserialize ProviderSettings from string: $value", e)
      return null
    }
  }

  override fun toString(value: ProviderSettings): String {
    try {
      val element = XmlSerializer.serialize(value)
      return JDOMUtil.writeElement(element)
    } catch (e: Exception) {
      Logger.getInstance(ProviderSettingsConverter::class.java)
        .warn("Failed to serialize ProviderSettings: $value", e)
      return ""
    }
  }
}
