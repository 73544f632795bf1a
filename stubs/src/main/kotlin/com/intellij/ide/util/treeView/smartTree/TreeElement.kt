// Stand-in for the IntelliJ Platform's tree element (com.intellij.ide.util.treeView.smartTree.TreeElement):
// a node of a structure tree with its presentation and children.
package com.intellij.ide.util.treeView.smartTree

import com.intellij.navigation.ItemPresentation

/**
 * Implementors supply both members; neither has a default body.
 */
interface TreeElement {
  fun getPresentation(): ItemPresentation

  fun getChildren(): Array<out TreeElement>
}
