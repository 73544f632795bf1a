// Stand-in for the IntelliJ Platform's folding builder (com.intellij.lang.folding.FoldingBuilder),
// registered per language as lang.foldingBuilder. The core jar holds a copy stripped of its members,
// so this copy, first on the class path, keeps them; the stand-in editor folds the regions it builds.
package com.intellij.lang.folding

import com.intellij.lang.ASTNode
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.PossiblyDumbAware

interface FoldingBuilder : PossiblyDumbAware {
  fun buildFoldRegions(node: ASTNode, document: Document): Array<FoldingDescriptor>

  fun getPlaceholderText(node: ASTNode): String?

  fun isCollapsedByDefault(node: ASTNode): Boolean
}
