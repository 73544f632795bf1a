// Stand-in for the platform's diff fragments (com.intellij.diff.fragments): a changed range of one text
// ([startOffset1], [endOffset1]) and the range that replaced it in the other.
package com.intellij.diff.fragments

interface DiffFragment {
  val startOffset1: Int
  val endOffset1: Int
  val startOffset2: Int
  val endOffset2: Int
}

data class DiffFragmentImpl(override val startOffset1: Int, override val endOffset1: Int, override val startOffset2: Int, override val endOffset2: Int) : DiffFragment
