/*
 * Converts Instant values to and from text so the XML serializer can store ModelDetails release
 * dates.
 */
package com.android.studio.ml.modelproviders.data

import com.intellij.util.xmlb.Converter
import kotlin.time.Instant

internal class InstantConverter : Converter<Instant>() {

  /**
   * Reads the ISO-8601 text that toString writes, so saved values round-trip.
   */
  override fun fromString(value: String): Instant? = Instant.parse(value)

  override fun toString(value: Instant): String? = value.toString()
}
