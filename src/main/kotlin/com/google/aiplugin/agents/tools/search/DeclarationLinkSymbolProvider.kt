/*
 * Resolves a symbol link to PSI declarations and, when the link states a kind, prefers
 * declarations of that kind.
 */
package com.google.aiplugin.agents.tools.search

import com.google.studiobot.agentsdk.symbol.LinkSymbolProvider
import com.google.studiobot.agentsdk.symbol.SymbolType
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

/** Finds the declarations of symbol links with [DeclarationResolver], of the kind the link names. */
class DeclarationLinkSymbolProvider : LinkSymbolProvider {
  override fun findSymbols(project: Project, symbol: String, flexible: Boolean, type: SymbolType): List<PsiElement> {
    val results =
      try {
        // A symbol that cannot be resolved gives an empty list rather than an error.
        DeclarationResolver.resolve(project, sanitizeSymbol(symbol), flexible = flexible).map { it.element }
      } catch (e: SymbolResolutionException) {
        emptyList()
      }
    val kind =
      when (type) {
        SymbolType.CLASS -> "class"
        SymbolType.METHOD -> "method"
        SymbolType.FIELD -> "field"
        SymbolType.UNKNOWN -> return results
      }
    // The kind filter only narrows: if nothing matches, such as a METHOD link that resolves only
    // to a class, all results are returned.
    return results.filter { guessType(it) == kind }.ifEmpty { results }
  }
}
