// Stand-in for the platform's tree of changes (com.intellij.openapi.vcs.changes.ui: ChangesListView,
// ChangesBrowserNode): one node per change or unversioned file, each with a check box that includes it.
package com.intellij.openapi.vcs.changes.ui

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JCheckBox
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

open class ChangesBrowserNode<T>(userObject: T) : DefaultMutableTreeNode(userObject)

class ChangesListView : JTree(DefaultTreeModel(DefaultMutableTreeNode("Changes"))) {
  /** The included changes and files. */
  val includedSet: MutableSet<Any> = linkedSetOf()

  /** Called when a check box is toggled. */
  var onInclusionChanged: () -> Unit = {}

  init {
    setCellRenderer { _, value, selected, _, _, _, _ ->
      val item = (value as DefaultMutableTreeNode).userObject
      val label = when (item) {
        is Change -> "${(item.afterRevision ?: item.beforeRevision)?.file?.path} (${item.fileStatus})"
        is FilePath -> "${item.path} (unversioned)"
        else -> item.toString()
      }
      JCheckBox(label, item in includedSet).apply { isOpaque = selected }
    }
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val item = (getPathForLocation(e.x, e.y)?.lastPathComponent as? ChangesBrowserNode<*>)?.userObject ?: return
        if (!includedSet.remove(item)) includedSet.add(item)
        repaint()
        onInclusionChanged()
      }
    })
  }

  /** Shows [items], all included. */
  fun setItems(items: List<Any>) {
    val root = DefaultMutableTreeNode("Changes")
    items.forEach { root.add(ChangesBrowserNode(it)) }
    includedSet.clear()
    includedSet.addAll(items)
    model = DefaultTreeModel(root)
  }

  val items: List<Any>
    get() = (model.root as DefaultMutableTreeNode).children().toList().map { (it as DefaultMutableTreeNode).userObject }

  companion object {
    @JvmField val DATA_KEY: DataKey<ChangesListView> = DataKey.create("ChangeListView")
  }
}
