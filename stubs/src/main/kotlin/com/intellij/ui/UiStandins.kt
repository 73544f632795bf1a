// Stand-in for the IntelliJ Platform's Swing helpers (com.intellij.ui): theme colours, scroll panes,
// the toolbar that decorates a table with add and remove buttons, and the popup look of a window.
package com.intellij.ui

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.UIManager

/**
 * The colour is always the regular one, even under a dark look and feel, where the platform's
 * JBColor gives the dark one.
 */
open class JBColor(regular: Color, val dark: Color) : Color(regular.rgb, true) {
  companion object {
    @JvmStatic fun foreground(): Color = UIManager.getColor("Label.foreground") ?: Color.BLACK

    @JvmStatic fun border(): Color = UIManager.getColor("Component.borderColor") ?: Color(0xC9, 0xCC, 0xD6)

    /** Whether the look and feel is a light one. */
    @JvmStatic fun isBright(): Boolean = (UIManager.getColor("Panel.background") ?: Color.WHITE).let { it.red + it.green + it.blue > 384 }
  }
}

object ScrollPaneFactory {
  @JvmStatic fun createScrollPane(view: Component, vsbPolicy: Int, hsbPolicy: Int): JScrollPane = JScrollPane(view, vsbPolicy, hsbPolicy)
}

/** Puts a table under a row of buttons: extra actions (a group shows as a popup), then remove. */
class ToolbarDecorator private constructor(private val table: JTable) {
  private val extraActions = mutableListOf<AnAction>()
  private var removeAction: ((Any?) -> Unit)? = null
  private var removeUpdater: (Any?) -> Boolean = { true }
  private var buttonOrder: List<String> = emptyList()

  fun disableAddAction() = this

  fun disableUpAction() = this

  fun disableDownAction() = this

  fun addExtraAction(action: AnAction) = apply { extraActions += action }

  fun setRemoveAction(action: (Any?) -> Unit) = apply { removeAction = action }

  fun setRemoveActionUpdater(updater: (Any?) -> Boolean) = apply { removeUpdater = updater }

  fun setButtonComparator(vararg order: String) = apply { buttonOrder = order.toList() }

  fun createPanel(): JPanel {
    val buttons = mutableListOf<JButton>()
    for (action in extraActions) {
      val button = JButton(action.templatePresentation.text, action.templatePresentation.icon)
      button.addActionListener {
        val event = AnActionEvent.createEvent(action, DataContext.EMPTY_CONTEXT, "ToolbarDecorator")
        if (action is ActionGroup && action.templatePresentation.isPopupGroup) {
          val menu = JPopupMenu()
          action.getChildren(event).forEach { child ->
            menu.add(child.templatePresentation.text).addActionListener {
              child.actionPerformed(AnActionEvent.createEvent(child, DataContext.EMPTY_CONTEXT, "ToolbarDecorator"))
            }
          }
          menu.show(button, 0, button.height)
        } else {
          action.actionPerformed(event)
        }
      }
      buttons += button
    }
    removeAction?.let { remove ->
      val button = JButton("Remove")
      // The remove action is called with null, where the platform passes the toolbar's button; the
      // updater likewise gets null instead of the action event.
      button.addActionListener { remove(null) }
      table.selectionModel.addListSelectionListener { button.isEnabled = table.selectedRow >= 0 && removeUpdater(null) }
      button.isEnabled = false
      buttons += button
    }
    val order = buttonOrder
    buttons.sortBy { b -> order.indexOf(b.text).let { if (it < 0) order.size else it } }
    val bar = JPanel(FlowLayout(FlowLayout.LEFT))
    buttons.forEach(bar::add)
    return JPanel(BorderLayout()).apply {
      add(bar, BorderLayout.NORTH)
      add(JScrollPane(table), BorderLayout.CENTER)
    }
  }

  companion object {
    @JvmStatic fun createDecorator(table: JTable): ToolbarDecorator = ToolbarDecorator(table)
  }
}

/** A popup's border: a line in the theme's border colour. */
interface PopupBorder : javax.swing.border.Border {
  object Factory {
    @JvmStatic
    fun create(active: Boolean, windowWithShadow: Boolean): PopupBorder =
      object : PopupBorder, javax.swing.border.Border by javax.swing.BorderFactory.createLineBorder(UIManager.getColor("Component.borderColor") ?: Color.GRAY) {}
  }
}

/** Rounds a window's corners where the system draws them; this host's windows keep square corners. */
object WindowRoundedCornersManager {
  @JvmStatic fun configure(dialog: com.intellij.openapi.ui.DialogWrapper) = Unit
}
