// Stand-in for the IntelliJ Platform's fold region descriptor (com.intellij.lang.folding.FoldingDescriptor):
// a node and the text range that folds into its placeholder.
package com.intellij.lang.folding

import com.intellij.lang.ASTNode
import com.intellij.openapi.util.TextRange

class FoldingDescriptor(val element: ASTNode, val range: TextRange)
