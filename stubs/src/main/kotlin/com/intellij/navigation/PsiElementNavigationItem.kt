// Stand-in for the platform's navigation item that stands for a PSI element
// (com.intellij.navigation.PsiElementNavigationItem).
package com.intellij.navigation

import com.intellij.psi.PsiElement

interface PsiElementNavigationItem : NavigationItem {
  val targetElement: PsiElement?
}
