// Stand-in for the IntelliJ Platform's breadcrumbs provider (com.intellij.ui.breadcrumbs.BreadcrumbsProvider),
// registered as breadcrumbsInfoProvider: the stand-in editor shows the accepted elements around the
// caret, outermost first, with their text and icon.
package com.intellij.ui.breadcrumbs

import com.intellij.lang.Language
import com.intellij.psi.PsiElement
import javax.swing.Icon

interface BreadcrumbsProvider {
  fun getLanguages(): Array<Language>

  fun acceptElement(element: PsiElement): Boolean

  fun acceptStickyElement(element: PsiElement): Boolean = acceptElement(element)

  fun getElementInfo(element: PsiElement): String

  fun getElementIcon(element: PsiElement): Icon? = null
}
