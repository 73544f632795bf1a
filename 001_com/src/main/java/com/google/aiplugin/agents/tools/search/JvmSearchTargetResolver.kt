package com.google.aiplugin.agents.tools.search

import com.intellij.ide.actions.QualifiedNameProviderUtil
import com.intellij.psi.PsiCompiledElement
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.OverridingMethodsSearch
import org.jetbrains.kotlin.asJava.toLightMethods
import org.jetbrains.kotlin.psi.KtCallableDeclaration
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtNullableType
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtUserType

/**
 * Expands a declaration into itself plus every method overriding its JVM methods, so searches
 * cover overrides too.
 */
class JvmSearchTargetResolver : SearchTargetResolver {
  override fun resolveSearchTargets(element: PsiElement): List<PsiElement>? {
    // Map the element to its JVM methods; elements without any yield no search targets.
    val lightMethods = when (element) {
      is PsiMethod -> listOf(element)
      is KtNamedFunction -> element.toLightMethods()
      is KtProperty -> element.toLightMethods()
      is KtParameter -> if (element.hasValOrVar()) element.toLightMethods() else emptyList()
      else -> emptyList()
    }
    // Null, not an empty list, signals that the element has no JVM method form.
    if (lightMethods.isEmpty()) return null

    // A property yields a getter and, for var, a setter; overrides of both are collected.
    val overrides = lightMethods
      .flatMap { OverridingMethodsSearch.search(it).findAll() }
    // distinct() keeps the first occurrence, so the original element stays first and overrides
    // found through both getter and setter appear once.
    return (listOf(element) + overrides).distinct()
  }

  override fun guessType(element: PsiElement): String? = when {
    element is KtParameter && element.hasValOrVar() -> "field"
    else -> null
  }

  /**
   * Builds "ReceiverFqn#name" for extension functions and properties, e.g. fun String.trimAll()
   * gives "java.lang.String#trimAll" when String resolves; non-extension members return null.
   */
  override fun getEffectiveQualifiedName(element: PsiElement): String? {
    // Skip compiled/decompiled code
    if (element is PsiCompiledElement) return null

    val ktCallable = element as? KtCallableDeclaration ?: return null
    if (ktCallable !is KtNamedFunction && ktCallable !is KtProperty) return null
    val receiverRef = ktCallable.receiverTypeReference ?: return null

    // Unwrap nullable types (e.g. String? → String).
    var typeElement = receiverRef.typeElement
    // Nullable wrappers can nest, so unwrap until a non-nullable type remains.
    while (typeElement is KtNullableType) {
      typeElement = typeElement.innerType
    }
    // Function types and other non-user types have no class name and yield null.
    if (typeElement !is KtUserType) return null

    // Primary: resolve the reference expression's target element. If not available, fall back
    // to building the FQN from the imports in the file.
    val refExpr = typeElement.referenceExpression ?: return null
    val name = ktCallable.name ?: return null

    val resolvedFqn = refExpr.reference
      ?.resolve()
      ?.let { QualifiedNameProviderUtil.getQualifiedName(it) }
      ?.takeIf { it.isNotBlank() }

    val fqn = if (resolvedFqn != null) {
      resolvedFqn
    } else {
      // Fallback: use file imports to determine the FQN for the receiver type.
      val receiverName = extractUserTypeName(typeElement) ?: return null
      // The fallback never fails; at worst it returns the bare written name.
      resolveReceiverClassFqn(element, receiverName)
    }
    return "$fqn#$name"
  }

  /** Returns the dotted name of a user type like `GenericClass.Nested`, without type arguments. */
  private fun extractUserTypeName(userType: KtUserType): String? {
    // A blank segment makes the whole dotted name unusable, so null propagates up.
    val referenced = userType.referencedName?.takeIf { it.isNotEmpty() } ?: return null
    val qualifier = userType.qualifier?.let { extractUserTypeName(it) }
    return if (qualifier != null) "$qualifier.$referenced" else referenced
  }

  /** Resolves a (possibly dotted) receiver type short name to its FQN using file imports, then tries a global class name search as a fallback. */
  private fun resolveReceiverClassFqn(element: PsiElement, receiverTypeName: String): String {
    val ktFile = element.containingFile as? KtFile
    // Split dotted path: top-level segment + optional suffix (e.g. "A" + "B").
    val topSegment = receiverTypeName.substringBefore('.')
    // With no dot the suffix is empty, so only whole-name import matches are tried.
    val suffix = receiverTypeName.substringAfter('.', "")

    // Try to match the full type (or its top-level segment) against explicit imports.
    val fromImports = ktFile?.importDirectives?.asSequence()?.mapNotNull { imp ->
      val fqn = imp.importedFqName?.asString() ?: return@mapNotNull null
      // An alias replaces the last segment as the name used in the file.
      val localName = imp.aliasName ?: fqn.substringAfterLast('.')
      when {
        localName == receiverTypeName -> fqn
        // For A.B with "import x.A", this gives "x.A.B".
        suffix.isNotEmpty() && localName == topSegment -> "$fqn.$suffix"
        else -> null
      }
    }?.firstOrNull()

    // Validate the import-derived FQN actually exists before trusting it.
    val scope = GlobalSearchScope.allScope(element.project)
    if (fromImports != null) {
      val validated = findClasses(element.project, fromImports, scope)
        .mapNotNull { QualifiedNameProviderUtil.getQualifiedName(it)?.takeIf { s -> s.isNotBlank() } }
        .firstOrNull { it == fromImports }
      // An import that names no existing class falls through to the global search.
      if (validated != null) return validated
    }

    // Global search by the receiver type name.
    val candidates = findClasses(element.project, receiverTypeName, scope)
      .mapNotNull { QualifiedNameProviderUtil.getQualifiedName(it)?.takeIf { s -> s.isNotBlank() } }

    // Prefer same package as the declaration.
    val filePkg = ktFile?.packageFqName?.asString().orEmpty()
    if (filePkg.isNotEmpty()) {
      // Only an exact package.name match counts, so nested candidates elsewhere are ignored.
      val samePkg = candidates.firstOrNull { it == "$filePkg.$receiverTypeName" }
      if (samePkg != null) return samePkg
    }

    // If the global search yielded an FQN, use it. Otherwise return the bare name.
    return candidates.firstOrNull() ?: receiverTypeName
  }
}
