/*
 * Gives the IDE Swift's line and block comment delimiters; the nulls supply no alternative
 * delimiters for commenting out text that already holds a block comment.
 */
package com.android.studio.ios.swift.editor

import com.intellij.lang.Commenter

class SwiftCommenter : Commenter {
  override fun getLineCommentPrefix(): String = "//"

  override fun getBlockCommentPrefix(): String = "/*"

  override fun getBlockCommentSuffix(): String = "*/"

  override fun getCommentedBlockCommentPrefix(): String? = null

  override fun getCommentedBlockCommentSuffix(): String? = null
}
