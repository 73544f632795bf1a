// Stand-in for the IntelliJ Platform's colour settings page (com.intellij.openapi.options.colors.ColorSettingsPage),
// registered as colorSettingsPage: the stand-in host lists each one in its Settings dialog with the
// page's colour keys and its demo text coloured by the page's highlighter and tags.
package com.intellij.openapi.options.colors

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import javax.swing.Icon

interface ColorAndFontDescriptorsProvider {
  fun getAttributeDescriptors(): Array<AttributesDescriptor>

  fun getColorDescriptors(): Array<ColorDescriptor>

  fun getDisplayName(): String
}

interface ColorSettingsPage : ColorAndFontDescriptorsProvider {
  fun getIcon(): Icon?

  fun getHighlighter(): SyntaxHighlighter

  fun getDemoText(): String

  /** `<tag>text</tag>` spans of the demo text that are coloured with the tag's key. */
  fun getAdditionalHighlightingTagToDescriptorMap(): Map<String, TextAttributesKey>?
}

/** A colour key as a settings page names it; "Group//Name" nests it under Group. */
class AttributesDescriptor(val displayName: String, val key: TextAttributesKey)

/** A plain colour (not a text attribute) that a settings page offers. */
class ColorDescriptor(val displayName: String) {
  /**
   * ColorDescriptor here holds a name alone; the platform's also carries a ColorKey and whether it
   * is a foreground or background colour.
   */
  companion object {
    @JvmField val EMPTY_ARRAY: Array<ColorDescriptor> = arrayOf()
  }
}
