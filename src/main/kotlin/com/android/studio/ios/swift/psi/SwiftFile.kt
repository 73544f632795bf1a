/*
 * Builds the root PSI element of a parsed Swift file and binds it to the Swift language and file
 * type, so the platform treats the tree as Swift.
 */
package com.android.studio.ios.swift.psi

import com.android.studio.ios.swift.SwiftFileType
import com.android.studio.ios.swift.SwiftLanguage
import com.intellij.extapi.psi.PsiFileBase
import com.intellij.openapi.fileTypes.FileType
import com.intellij.psi.FileViewProvider

/** A `.swift` file; its tree is built by [SwiftParser]. */
class SwiftFile(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, SwiftLanguage) {
  /**
   * Always the Swift file type, whatever the view provider holds.
   */
  override fun getFileType(): FileType = SwiftFileType

  /**
   * The text printed for this root in PSI dumps and debug output.
   */
  override fun toString(): String = "Swift file"
}
