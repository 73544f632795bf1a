package com.android.studio.ios.swift.structure

import com.intellij.ide.structureView.StructureViewModelBase
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

/** The structure of a Swift file: its declarations as [SwiftStructureViewElement]s under the file node. */
class SwiftStructureViewModel(psiFile: PsiFile, editor: Editor?) :
  StructureViewModelBase(psiFile, editor, SwiftStructureViewElement(psiFile.node))
