// Stand-in for the IntelliJ Platform's brace pair (com.intellij.lang.BracePair): an opening and a
// closing token type, and whether the pair delimits a block (structural).
package com.intellij.lang

import com.intellij.psi.tree.IElementType

class BracePair(val leftBraceType: IElementType, val rightBraceType: IElementType, val isStructural: Boolean)
