// Stand-in for the IntelliJ Platform's highlight info type (com.intellij.codeInsight.daemon.impl.HighlightInfoType):
// a severity and the colour key a highlight of that type is drawn with.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.colors.TextAttributesKey

interface HighlightInfoType {
  fun getSeverity(): HighlightSeverity

  fun getAttributesKey(): TextAttributesKey

  class HighlightInfoTypeImpl(private val severity: HighlightSeverity, private val attributesKey: TextAttributesKey) : HighlightInfoType {
    override fun getSeverity(): HighlightSeverity = severity

    override fun getAttributesKey(): TextAttributesKey = attributesKey
  }

  companion object {
    /** The severity of symbol (semantic) highlighting: just above plain information. */
    @JvmField val SYMBOL_TYPE_SEVERITY = HighlightSeverity("SYMBOL_TYPE_SEVERITY", HighlightSeverity.INFORMATION.myVal + 3)
  }
}
