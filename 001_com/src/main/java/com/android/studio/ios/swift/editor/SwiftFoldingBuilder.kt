/*
 * Produces fold regions for multi-line brace pairs and block comments by scanning leaf tokens in
 * document order. A stack of open braces pairs each closing brace with the latest unmatched
 * opener. A closing brace that finds the stack empty is ignored, and openers still on the stack at
 * the end get no region.
 */
package com.android.studio.ios.swift.editor

import com.android.studio.ios.swift.psi.SwiftTokenTypes
import com.intellij.lang.ASTNode
import com.intellij.lang.folding.FoldingBuilderEx
import com.intellij.lang.folding.FoldingDescriptor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafElement
import com.intellij.psi.impl.source.tree.TreeUtil

class SwiftFoldingBuilder : FoldingBuilderEx(), DumbAware {
  override fun buildFoldRegions(root: PsiElement, document: Document, quick: Boolean): Array<FoldingDescriptor> {
    val descriptors = mutableListOf<FoldingDescriptor>()
    val openBraces = ArrayDeque<ASTNode>()

    // Walk leaves in document order
    var leaf: LeafElement? = TreeUtil.findFirstLeaf(root.node)
    while (leaf != null) {
      when (leaf.elementType) {
        SwiftTokenTypes.LBRACE -> openBraces.addLast(leaf)

        SwiftTokenTypes.RBRACE -> {
          val open = openBraces.removeLastOrNull()
          if (open != null) {
            // The region spans from the opening brace to just past the closing one; for example,
            // braces at offsets 10 and 40 give the range 10 to 41.
            val range = TextRange(open.startOffset, leaf.textRange.endOffset)
            addIfMultiline(descriptors, document, open, range)
          }
        }

        SwiftTokenTypes.COMMENT -> {
          if (leaf.chars.startsWith("/*")) {
            addIfMultiline(descriptors, document, leaf, leaf.textRange)
          }
        }
      }
      leaf = TreeUtil.nextLeaf(leaf)
    }

    return descriptors.toTypedArray()
  }

  private fun addIfMultiline(descriptors: MutableList<FoldingDescriptor>, document: Document, node: ASTNode, range: TextRange) {
    val startLine = document.getLineNumber(range.startOffset)
    val endLine = document.getLineNumber(range.endOffset)
    // Ranges that start and end on the same line are skipped because folding them would save no
    // lines.
    if (startLine < endLine) descriptors += FoldingDescriptor(node, range)
  }

  override fun getPlaceholderText(node: ASTNode): String =
    when (node.elementType) {
      SwiftTokenTypes.COMMENT -> if (node.chars.startsWith("/**")) "/**...*/" else "/*...*/"
      else -> "{...}"
    }

  override fun isCollapsedByDefault(node: ASTNode): Boolean = false
}
