// Stand-in for the IntelliJ Platform's folding builder base (com.intellij.lang.folding.FoldingBuilderEx)
// that builds regions from the PSI root. The core jar holds a copy stripped of its members, so this
// copy, first on the class path, keeps them.
package com.intellij.lang.folding

import com.intellij.lang.ASTNode
import com.intellij.openapi.editor.Document
import com.intellij.psi.PsiElement

abstract class FoldingBuilderEx : FoldingBuilder {
  abstract fun buildFoldRegions(root: PsiElement, document: Document, quick: Boolean): Array<FoldingDescriptor>

  override fun buildFoldRegions(node: ASTNode, document: Document): Array<FoldingDescriptor> =
    buildFoldRegions(node.psi, document, false)
}
