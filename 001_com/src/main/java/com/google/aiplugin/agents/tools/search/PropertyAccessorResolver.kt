package com.google.aiplugin.agents.tools.search

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

/**
 * Resolves language-specific property accessors (getters/setters) to their properties.
 *
 * Implement this in language-specific plugins to extend property accessor resolution.
 */
interface PropertyAccessorResolver {

    /** Return all candidate property names for the given accessor. */
    fun getCandidatePropertyNames(accessorName: String): List<String> = emptyList()

    /** Returns `true` if the given element is a property. */
    fun isProperty(element: PsiElement): Boolean = false

    /** Returns `true` if the given element is a mutable property. */
    fun isMutableProperty(element: PsiElement): Boolean = false

    /**
     * Returns `true` if the given [element] can be a property accessed by
     * the given [accessorName].
     */
    fun matchesAccessor(element: PsiElement, accessorName: String): Boolean = false

    companion object {
        val EP_NAME: ExtensionPointName<PropertyAccessorResolver> =
            ExtensionPointName.create("com.google.aiplugin.propertyAccessorResolver")

        /**
         * Names from all extensions are merged in extension order, keeping the first occurrence of
         * each duplicate.
         */
        fun getCandidatePropertyNames(accessorName: String): List<String> {
            return EP_NAME.extensionList
                .flatMap { it.getCandidatePropertyNames(accessorName) }
                .distinct()
        }
        /**
         * True as soon as any extension answers true; with no extensions registered the answer is
         * false.
         */
        fun isProperty(element: PsiElement): Boolean {
            return EP_NAME.extensionList.any { it.isProperty(element) }
        }
        /**
         * Same any-match rule as isProperty, so one extension claiming mutability is enough.
         */
        fun isMutableProperty(element: PsiElement): Boolean {
            return EP_NAME.extensionList.any { it.isMutableProperty(element) }
        }
        /**
         * Extensions are asked in order and asking stops at the first match, so later ones may
         * never be called.
         */
        fun matchesAccessor(element: PsiElement, accessorName: String): Boolean {
            return EP_NAME.extensionList.any { it.matchesAccessor(element, accessorName) }
        }
    }
}
