// Stand-in for the IntelliJ Platform's structure view node (com.intellij.ide.structureView.StructureViewTreeElement):
// a tree element that stands for a value (usually a PSI element) and can navigate to it.
package com.intellij.ide.structureView

import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.pom.Navigatable

interface StructureViewTreeElement : TreeElement, Navigatable {
  fun getValue(): Any?
}
