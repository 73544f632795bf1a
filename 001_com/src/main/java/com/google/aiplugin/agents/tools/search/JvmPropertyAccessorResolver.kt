/*
 * Decides whether a Kotlin declaration can stand behind a JVM-style accessor name. Only val/var
 * constructor parameters and non-local properties count as properties. matchesAccessor uses the
 * name's prefix to pick a setter or getter, filters the element by mutability when it is a setter,
 * then compares its name with the names derived from the accessor.
 */
package com.google.aiplugin.agents.tools.search

import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtNamedDeclaration
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtProperty

class JvmPropertyAccessorResolver : PropertyAccessorResolver {
  override fun getCandidatePropertyNames(accessorName: String): List<String> =
    accessorName.toPropertyNamesFromAccessor(true)

  override fun isProperty(element: PsiElement): Boolean = when (element) {
    is KtParameter -> element.hasValOrVar()
    is KtProperty -> !element.isLocal  // module-level or member property, never a function-body local
    else -> false
  }

  /**
   * A val/var parameter counts only when it is mutable; a property counts only when it is a
   * non-local var.
   */
  override fun isMutableProperty(element: PsiElement): Boolean = when (element) {
    is KtParameter -> element.hasValOrVar() && element.isMutable
    is KtProperty -> !element.isLocal && element.isVar
    else -> false
  }

  override fun matchesAccessor(element: PsiElement, accessorName: String): Boolean {
    // Only the prefix is checked, so any name starting with "set" is handled as a setter, and one
    // starting with "is" returns false.
    val isSetter = accessorName.startsWith("set")
    val isGetter = accessorName.startsWith("get")
    if (!isSetter && !isGetter) return false

    // Setters only match mutable properties; getters match any property.
    val property = when {
      isSetter -> if (isMutableProperty(element)) element else null
      else -> if (isProperty(element)) element else null
    } ?: return false

    // An element without a name never matches.
    val propertyName = (property as? KtNamedDeclaration)?.name ?: return false
    // Compare case-insensitively against the property names derived from the accessor.
    return accessorName.toPropertyNamesFromAccessor(isSetter).any { expected ->
      expected.equals(propertyName, ignoreCase = true)
    }
  }
}
