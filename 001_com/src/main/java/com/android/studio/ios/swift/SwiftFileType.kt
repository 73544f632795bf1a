/*
 * Registers files with the swift extension as Swift language files, with a name, description and
 * the platform's Swift icon.
 */
package com.android.studio.ios.swift

import com.intellij.icons.AllIcons
import com.intellij.openapi.fileTypes.LanguageFileType

import javax.swing.Icon

object SwiftFileType : LanguageFileType(SwiftLanguage) {
  override fun getName(): String = "Swift"

  override fun getDescription(): String = "Swift source file"

  override fun getDefaultExtension(): String = "swift"

  override fun getIcon(): Icon = AllIcons.FileTypes.SwiftLang
}
