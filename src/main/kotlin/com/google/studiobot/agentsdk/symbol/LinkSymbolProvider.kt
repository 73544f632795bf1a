/*
 * Resolves symbol names in agent answers to declarations by asking every provider on an extension
 * point and merging their results; flexible and type pass to each provider unchanged.
 */
package com.google.studiobot.agentsdk.symbol

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

/** What kind of declaration a symbol link names. */
enum class SymbolType {
  CLASS,
  METHOD,
  FIELD,
  UNKNOWN,
}

/** Finds the declarations that a symbol link in an agent's answer names; registered on [EP_NAME]. */
interface LinkSymbolProvider {
  fun findSymbols(project: Project, symbol: String, flexible: Boolean, type: SymbolType): List<PsiElement>

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<LinkSymbolProvider> = ExtensionPointName.create("com.android.sml.linkSymbolProvider")

    /** The declarations every provider finds for [symbol], each once. */
    fun getSymbols(project: Project, symbol: String, flexible: Boolean, type: SymbolType): List<PsiElement> =
      EP_NAME.extensionList.flatMap { it.findSymbols(project, symbol, flexible, type) }.distinct()
  }
}
