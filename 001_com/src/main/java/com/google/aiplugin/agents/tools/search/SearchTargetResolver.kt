package com.google.aiplugin.agents.tools.search

import com.intellij.navigation.NavigationItem
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

/**
 * Resolves language-specific PSI elements to their declarations, search targets,
 * and qualified names.
 *
 * Implement this in language-specific plugins to extend search.
 */
interface SearchTargetResolver {

    /** Returns all the declarations of the given element, or `null` if unresolved. */
    fun resolveDeclarations(element: PsiElement): List<PsiElement>? = null

    /** Returns the search targets of the given element, or `null` if unresolved. */
    fun resolveSearchTargets(element: PsiElement): List<PsiElement>? = null

    /**
     * Guesses and returns the qualified name of a type described by the given [element]
     * in case of a reference or declaration, or `null` once the type is unresolved.
     */
    fun guessType(element: PsiElement): String? = null

    /** Resolves to a corresponding non-reference PSI element if there is one, or `null`. */
    fun resolveResource(navigationItem: NavigationItem): PsiElement? = null

    /** Returns the effective qualified name of the given element, or `null` if not found. */
    fun getEffectiveQualifiedName(element: PsiElement): String? = null

    /**
     * All lookups here ask extensions in registration order and return the first non-null answer,
     * so an earlier plugin wins over a later one.
     */
    companion object {
        val EP_NAME: ExtensionPointName<SearchTargetResolver> =
            ExtensionPointName.create("com.google.aiplugin.searchTargetResolver")

        /**
         * Looks up the extension implementations and calls them to resolve the declaration.
         *
         * Returns the first non-null resolution result, or `null` if no candidates found.
         */
        fun resolveDeclarations(element: PsiElement): List<PsiElement>? {
            // An empty list is non-null and ends the search, so an extension should return null,
            // not an empty list, to let others try.
            return EP_NAME.extensionList.firstNotNullOfOrNull {
                it.resolveDeclarations(element)
            }
        }

        /**
         * Looks up the extension implementations and calls them to resolve the search targets.
         *
         * Returns the first non-null resolution result, or `null` if no candidates found.
         */
        fun resolveSearchTargets(element: PsiElement): List<PsiElement>? {
            // As with declarations, an empty list from one extension stops the lookup and is
            // returned as is.
            return EP_NAME.extensionList.firstNotNullOfOrNull {
                it.resolveSearchTargets(element)
            }
        }

        /**
         * Looks up the extension implementations and calls them to guess the type of the given
         * [element] in case of a reference or declaration.
         *
         * Returns the first non-null result, or `null` if type unresolved.
         */
        fun guessType(element: PsiElement): String? {
            // Null means this extension cannot tell, and the next one is asked; with no extensions
            // the result is null.
            return EP_NAME.extensionList.firstNotNullOfOrNull {
                it.guessType(element)
            }
        }

        /**
         * Looks up the extension implementations and calls them to resolve the navigation item to a
         * corresponding non-reference PSI element.
         *
         * Returns the first non-null resolution result, or `null` if unresolved.
         */
        fun resolveResource(navigationItem: NavigationItem): PsiElement? {
            // The first extension that maps the item to an element decides the result; the rest
            // are not called.
            return EP_NAME.extensionList.firstNotNullOfOrNull {
                it.resolveResource(navigationItem)
            }
        }

        /**
         * Looks up the extension implementations and calls them to get the effective qualified name
         * of the given [element].
         *
         * Returns the first non-null result, or `null` if unresolved.
         */
        fun getEffectiveQualifiedName(element: PsiElement): String? {
            // Returns null when every extension returns null or none is registered.
            return EP_NAME.extensionList.firstNotNullOfOrNull {
                it.getEffectiveQualifiedName(element)
            }
        }
    }
}
