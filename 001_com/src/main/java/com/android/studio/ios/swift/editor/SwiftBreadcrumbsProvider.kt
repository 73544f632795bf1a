/*
 * Supplies editor breadcrumbs and sticky lines for Swift by reusing the structure view's
 * declaration types, text and icons. An element qualifies when it is a Swift PSI element of a
 * declaration kind and not a wildcard binding. Sticky lines also drop the kinds listed in
 * NON_STICKY_SWIFT_TYPES.
 */
package com.android.studio.ios.swift.editor

import com.android.studio.ios.swift.psi.SwiftPsiElement
import com.android.studio.ios.swift.structure.SwiftStructureViewElement
import com.intellij.lang.Language
import com.intellij.psi.PsiElement
import com.intellij.ui.breadcrumbs.BreadcrumbsProvider

import javax.swing.Icon

class SwiftBreadcrumbsProvider : BreadcrumbsProvider {
  override fun getLanguages(): Array<Language> = SWIFT_LANGUAGES

  override fun acceptElement(element: PsiElement): Boolean =
    element is SwiftPsiElement &&
      element.node.elementType in SwiftStructureViewElement.DECL_TYPES &&
      !SwiftStructureViewElement.isWildcardBinding(element.node)

  override fun acceptStickyElement(element: PsiElement): Boolean =
    acceptElement(element) && element.node.elementType !in NON_STICKY_SWIFT_TYPES

  /**
   * A null presentable text becomes an empty string.
   */
  override fun getElementInfo(element: PsiElement): String =
    SwiftStructureViewElement(element.node).presentableText ?: ""

  override fun getElementIcon(element: PsiElement): Icon? =
    SwiftStructureViewElement(element.node).getIcon(false)
}
