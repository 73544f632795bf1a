package com.google.aiplugin.agents.tools.search

import com.intellij.ide.actions.JavaQualifiedNameProvider
import com.intellij.ide.actions.QualifiedNameProvider
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.asJava.LightClassUtil
import org.jetbrains.kotlin.psi.KtParameter

/**
 * Supplies qualified names for Kotlin constructor properties; copying and reverse lookup are not
 * supported, so both return null.
 */
class KotlinPropertyQualifiedNameProvider : QualifiedNameProvider {
  override fun adjustElementToCopy(element: PsiElement): PsiElement? {
    return null
  }

  override fun getQualifiedName(element: PsiElement): String? {
    // Plain constructor parameters are not properties and get no qualified name.
    if (element !is KtParameter || !element.hasValOrVar()) return null
    // Resolve the parameter property to its light getter (or backing field when there is no
    // getter) and delegate to JavaQualifiedNameProvider for the qualified name.
    val methods = LightClassUtil.getLightClassPropertyMethods(element)
    // The getter is preferred; the backing field is used only when no getter exists.
    val lightElement = methods.getter ?: methods.backingField ?: return null
    return JavaQualifiedNameProvider().getQualifiedName(lightElement)
  }

  override fun qualifiedNameToElement(fqn: String, project: Project): PsiElement? {
    return null
  }
}
