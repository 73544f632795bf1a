package com.google.aiplugin.agents.tools.search

import com.intellij.ide.actions.QualifiedNameProviderUtil
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMember
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtParameter

/**
 * Answers whether the class named targetClassName inherits the class that declares
 * candidateMember, so the member would be visible on it.
 */
class JvmMemberInheritanceResolver : MemberInheritanceResolver {
  override fun isInherited(candidateMember: PsiElement, targetClassName: String): Boolean {
    // Only val/var constructor parameters are actual properties; plain constructor params
    // never match.
    if (candidateMember is KtParameter && !candidateMember.hasValOrVar()) return false

    // All-scope search includes libraries, so declaring and target classes from dependencies still
    // resolve.
    val scope = GlobalSearchScope.allScope(candidateMember.project)
    val containingClassElement =
      (candidateMember as? PsiMember)?.containingClass
        ?: PsiTreeUtil.getParentOfType(
          candidateMember,
          KtClassOrObject::class.java,
          PsiClass::class.java,
        )

    // Kotlin KtClassOrObject is not a PsiClass, so its qualified name is used to look one up.
    val candidateFqn =
      containingClassElement?.let { QualifiedNameProviderUtil.getQualifiedName(it) }

    // Resolve the declaring class of the candidate member to a PsiClass.
    val javaFacade = JavaPsiFacade.getInstance(candidateMember.project)
    // With no resolvable declaring class there is nothing to inherit from, so the answer is false.
    val candidatePsiClass =
      (containingClassElement as? PsiClass)
        ?: candidateFqn?.let { javaFacade.findClass(it, scope) }
        ?: return false

    // Check whether any class matching targetClassName is a subclass of candidatePsiClass.
    // findClasses() can return any PsiElement (Java PsiClass or Kotlin KtClass), so normalize to
    // PsiClass.
    return findClasses(candidateMember.project, targetClassName, scope, false).any { targetClass ->
      val targetPsiClass =
        targetClass as? PsiClass
          ?: QualifiedNameProviderUtil.getQualifiedName(targetClass)?.let {
            // Kotlin classes are looked up through their qualified name to get a PsiClass that
            // supports isInheritor.
            javaFacade.findClass(it, scope)
          }
      // isInheritor with deep=true checks the whole hierarchy; a class never counts as its own
      // inheritor here, so the declaring class itself does not match.
      targetPsiClass?.isInheritor(candidatePsiClass, true) ?: false
    }
  }
}
