/*
 * Builds the Structure view for a Swift file, tying the file and its editor to a new structure
 * model.
 */
package com.android.studio.ios.swift.structure

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.ide.structureView.StructureViewModel
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/** Gives a Swift file the structure tree of [SwiftStructureViewModel]. */
class SwiftStructureViewFactory : PsiStructureViewFactory {
  /**
   * The builder keeps the file, and each model it is asked for is made for that file.
   */
  override fun getStructureViewBuilder(psiFile: PsiFile): StructureViewBuilder =
    object : TreeBasedStructureViewBuilder() {
      // A new model per request, with the editor when there is one.
      override fun createStructureViewModel(editor: Editor?): StructureViewModel = SwiftStructureViewModel(psiFile, editor)
    }
}
