// Stand-in for the platform's qualified names of PSI elements (com.intellij.ide.actions
// QualifiedNameProvider, QualifiedNameProviderUtil, and the Java plug-in's JavaQualifiedNameProvider):
// a class is named by its qualified name, a member by its class's and its own, `pkg.Cls#member`.
// The IDE's own providers for Java and Kotlin come first, then those of the
// `com.intellij.qualifiedNameProvider` extension point.
package com.intellij.ide.actions

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMember
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedDeclaration
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.psiUtil.containingClassOrObject

interface QualifiedNameProvider {
  fun adjustElementToCopy(element: PsiElement): PsiElement?

  fun getQualifiedName(element: PsiElement): String?

  fun qualifiedNameToElement(fqn: String, project: Project): PsiElement?

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<QualifiedNameProvider> = ExtensionPointName.create("com.intellij.qualifiedNameProvider")
  }
}

open class JavaQualifiedNameProvider : QualifiedNameProvider {
  override fun adjustElementToCopy(element: PsiElement): PsiElement? = null

  override fun getQualifiedName(element: PsiElement): String? =
    when (element) {
      is PsiClass -> element.qualifiedName
      is PsiMember -> element.containingClass?.qualifiedName?.let { cls -> element.name?.let { "$cls#$it" } }
      else -> null
    }

  /**
   * Always null here, where the platform's Java provider looks the name up in the project.
   */
  override fun qualifiedNameToElement(fqn: String, project: Project): PsiElement? = null
}

/** The Kotlin plug-in's names: classes and top-level declarations by their FQ name, members as `pkg.Cls#member`. */
private class KotlinQualifiedNameProvider : QualifiedNameProvider {
  override fun adjustElementToCopy(element: PsiElement): PsiElement? = null

  override fun getQualifiedName(element: PsiElement): String? =
    when {
      element is KtClassOrObject -> element.fqName?.asString()
      element is KtParameter && !element.hasValOrVar() -> null
      element is KtNamedDeclaration && element.parent !is KtFile && element !is KtParameter && element.containingClassOrObject == null -> null
      element is KtNamedDeclaration -> {
        val owner = (element as? KtParameter)?.ownerFunction?.let { (it as? KtNamedDeclaration)?.containingClassOrObject ?: (it.parent?.parent as? KtClassOrObject) }
          ?: element.containingClassOrObject
        val name = element.name ?: return null
        if (owner != null) owner.fqName?.asString()?.let { "$it#$name" } else element.fqName?.asString()
      }
      else -> null
    }

  override fun qualifiedNameToElement(fqn: String, project: Project): PsiElement? = null
}

object QualifiedNameProviderUtil {
  private val ideProviders: List<QualifiedNameProvider> = listOf(JavaQualifiedNameProvider(), KotlinQualifiedNameProvider())

  @JvmStatic
  fun getQualifiedName(element: PsiElement): String? =
    (ideProviders + QualifiedNameProvider.EP_NAME.extensionList).firstNotNullOfOrNull { it.getQualifiedName(element) }
}
