/*
 * Resolves the special member names a symbol search meets and checks how closely a found
 * declaration matches a symbol. For `Class#Class`, `Class#<init>`, `Class#constructor` and
 * `Class#Companion`, getSearchStrategy returns a strategy that searches for the class and then
 * picks its first constructor or its companion, and SymbolSearchResult carries that strategy
 * beside the element found. Inherited-member checks go to every registered
 * MemberInheritanceResolver, and isExactMatch compares the simple name first and the qualified
 * name second.
 */
package com.google.aiplugin.agents.tools.search

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.search.GlobalSearchScope
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtClassOrObject

/** A declaration found for a symbol, and the strategy that found it, if any. */
data class SymbolSearchResult(val element: PsiElement, val strategy: QualifiedNameSearchStrategy.SearchStrategy? = null)

/** Why a symbol could not be resolved; [isBlocked] when a file it needed may not be read. */
class SymbolResolutionException(message: String, val isBlocked: Boolean = false) : Exception(message)

/** Ways to find members that are named after their class: constructors and companion objects. */
object QualifiedNameSearchStrategy {
  /** Look up [symbolToSearch] (the class) and take the member [adjustment] picks of it. */
  class SearchStrategy(val symbolToSearch: String, val adjustment: ((PsiElement) -> PsiElement?)?)

  private val CONSTRUCTOR_NAMES = setOf("<init>", "constructor")

  /** The strategy for `qualifier#simpleName`, or null when it names an ordinary member. */
  fun getSearchStrategy(qualifier: String, simpleName: String): SearchStrategy? {
    if (qualifier.isEmpty()) return null
    /**
     * The class name is the qualifier's last segment after any dot and then after any '#', e.g.
     * "com.a.Outer#Inner" gives "Inner", so `com.a.Foo#Foo` counts as a constructor.
     */
    val className = qualifier.substringAfterLast('.').substringAfterLast('#')
    return when {
      // Only the first constructor is taken: a Java class's first declared one, or a Kotlin
      // class's primary one and else its first secondary one; any other element yields null.
      simpleName in CONSTRUCTOR_NAMES || simpleName == className ->
        SearchStrategy(qualifier) { cls ->
          when (cls) {
            is PsiClass -> cls.constructors.firstOrNull()
            is KtClass -> cls.primaryConstructor ?: cls.secondaryConstructors.firstOrNull()
            else -> null
          }
        }
      // Only a Kotlin class can yield a companion; for a Java class or an object the adjustment
      // gives null.
      simpleName == "Companion" -> SearchStrategy(qualifier) { cls -> (cls as? KtClass)?.companionObjects?.firstOrNull() }
      else -> null
    }
  }
}

/**
 * Tells whether a member declared in one class is inherited by another, so that `Sub#member` finds
 * it; registered on [EP_NAME] by language plug-ins.
 */
interface MemberInheritanceResolver {
  fun isInherited(candidateMember: PsiElement, targetClassName: String): Boolean = false

  companion object {
    val EP_NAME: ExtensionPointName<MemberInheritanceResolver> = ExtensionPointName.create("com.google.aiplugin.memberInheritanceResolver")

    /**
     * True when any registered resolver says so; with none registered it is always false.
     */
    fun isInherited(candidateMember: PsiElement, targetClassName: String): Boolean =
      EP_NAME.extensionList.any { it.isInherited(candidateMember, targetClassName) }
  }
}

/** The scopes a search goes through, narrowest first: the module of the context file, then the project. */
fun moduleScopesInProject(project: Project, module: Module?): List<GlobalSearchScope> =
  listOfNotNull(module?.moduleScope, GlobalSearchScope.projectScope(project))

/** Whether this declaration is named [symbol] itself, rather than found by a looser match. */
fun PsiElement.isExactMatch(symbol: String): Boolean {
  val simpleName = if (symbol.isQualifiedName()) symbol.splitQualifiedName().second else symbol
  // An element with neither kind of name never matches.
  val name = (this as? PsiNamedElement)?.name ?: (this as? KtClassOrObject)?.name ?: return false
  if (name != simpleName) return false
  if (!symbol.isQualifiedName()) return true
  val fqn = getEffectiveQualifiedName(this) ?: return false
  // A qualified symbol also needs the element's effective qualified name to match all of it, with
  // property-accessor matches turned off; an element with no such name is not exact.
  return qualifiedNamesMatch(fqn, symbol, allowPropertyAccessorMatch = false)
}
