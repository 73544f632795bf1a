// Stand-in for the IntelliJ Platform's structure view builders (com.intellij.ide.structureView):
// a language's PsiStructureViewFactory hands one out per file; the stand-in editor's structure panel
// shows the tree of the model that a tree-based builder creates.
package com.intellij.ide.structureView

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

interface StructureViewBuilder

abstract class TreeBasedStructureViewBuilder : StructureViewBuilder {
  abstract fun createStructureViewModel(editor: Editor?): StructureViewModel
}

interface StructureViewModel {
  fun getRoot(): StructureViewTreeElement
}

open class StructureViewModelBase(val psiFile: PsiFile, val editor: Editor?, private val root: StructureViewTreeElement) :
  StructureViewModel {
  override fun getRoot(): StructureViewTreeElement = root
}
