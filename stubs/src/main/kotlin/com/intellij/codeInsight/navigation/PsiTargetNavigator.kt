// Stand-in for the platform's chooser of navigation targets (com.intellij.codeInsight.navigation
// PsiTargetNavigator): a popup menu of the targets at a point, that hands the chosen one on.
package com.intellij.codeInsight.navigation

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiNamedElement
import com.intellij.ui.awt.RelativePoint
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

class PsiTargetNavigator(private val targets: List<PsiElement>) {
  private var title: String? = null

  fun title(title: String): PsiTargetNavigator = apply { this.title = title }

  /**
   * The menu is shown even for a single target, where the platform hands a lone target straight to
   * the processor without a popup.
   */
  fun navigate(point: RelativePoint?, title: String, project: Project, processor: (PsiElement) -> Boolean): Boolean {
    if (point == null || !point.component.isShowing) return false
    val menu = JPopupMenu(this.title ?: title)
    for (target in targets) {
      val name = (target as? PsiNamedElement)?.name ?: target.text.lineSequence().first()
      menu.add(JMenuItem("$name (${target.containingFile?.name})").apply { addActionListener { processor(target) } })
    }
    menu.show(point.component, point.point.x, point.point.y)
    return true
  }
}
