// Stand-in for the IntelliJ Platform's Kotlin UI DSL (com.intellij.ui.dsl.builder): a settings form
// built as rows of cells, with groups (collapsible ones too), and cells bound to values that the form's reset() and apply()
// read and write.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

enum class AlignX { LEFT, RIGHT, FILL }

enum class BottomGap(val pixels: Int) { SMALL(4), MEDIUM(12) }

/** Builds a form; [init] adds its rows. */
fun panel(init: Panel.() -> Unit): DialogPanel {
  val dialogPanel = DialogPanel()
  Panel(dialogPanel, dialogPanel).apply(init).fillRest()
  dialogPanel.reset()
  return dialogPanel
}

/** A column of rows inside [container]; bindings go to the form [root]. */
class Panel internal constructor(private val container: JPanel, internal val root: DialogPanel) {
  private var next = 0

  init {
    if (container.layout !is GridBagLayout) container.layout = GridBagLayout()
  }

  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val row = Row(this)
    label?.let { row.component.add(JLabel(it)) }
    row.init()
    add(row.component, fill = row.fills)
    return row
  }

  /** A titled group of rows. */
  fun group(title: String? = null, init: Panel.() -> Unit): Row {
    val box = JPanel()
    box.border = BorderFactory.createTitledBorder(title ?: "")
    Panel(box, root).init()
    val row = Row(this)
    row.component.layout = BorderLayout()
    row.component.add(box, BorderLayout.CENTER)
    add(row.component, fill = true)
    return row
  }

  /** A group of rows under a title that shows or hides them when clicked. */
  fun collapsibleGroup(title: String, init: Panel.() -> Unit): Row {
    val box = JPanel()
    Panel(box, root).init()
    box.isVisible = false
    val header = JButton("▸ $title").apply { isBorderPainted = false; isContentAreaFilled = false }
    header.addActionListener {
      box.isVisible = !box.isVisible
      header.text = (if (box.isVisible) "▾ " else "▸ ") + title
    }
    val row = Row(this)
    row.component.layout = BorderLayout()
    row.component.add(header, BorderLayout.NORTH)
    row.component.add(box, BorderLayout.CENTER)
    add(row.component, fill = true)
    return row
  }

  /** Keeps the rows at the top: the space below them goes to an empty last row. */
  internal fun fillRest() {
    container.add(JPanel().apply { isOpaque = false }, GridBagConstraints().apply { gridy = next++; weighty = 1.0 })
  }

  private fun add(component: JComponent, fill: Boolean) {
    val constraints = GridBagConstraints().apply {
      gridx = 0
      gridy = next++
      weightx = 1.0
      anchor = GridBagConstraints.NORTHWEST
      this.fill = if (fill) GridBagConstraints.HORIZONTAL else GridBagConstraints.NONE
      insets = Insets(2, 0, 2, 0)
    }
    container.add(component, constraints)
  }
}

/** One line of the form: its cells side by side. */
class Row internal constructor(private val panel: Panel) {
  val component = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0))
  internal var fills = false

  fun <T : JComponent> cell(component: T): Cell<T> {
    this.component.add(component)
    return Cell(component, this, panel.root)
  }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  /** A line of text (HTML allowed). */
  fun text(text: String): Cell<JLabel> = cell(JLabel(if (text.contains('<')) "<html>$text</html>" else text))

  fun textField(): Cell<JTextField> = cell(JTextField(20))

  fun checkBox(text: String): Cell<JCheckBox> = cell(JCheckBox(text))

  fun button(text: String, action: (java.awt.event.ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton(text).apply { addActionListener(action) })

  fun visible(isVisible: Boolean): Row = apply { component.isVisible = isVisible }

  fun bottomGap(gap: BottomGap): Row = apply { component.border = BorderFactory.createEmptyBorder(0, 0, gap.pixels, 0) }

  internal fun fill() {
    fills = true
    component.layout = BorderLayout()
    component.components.lastOrNull()?.let { component.add(it, BorderLayout.CENTER) }
  }
}

class Cell<T : JComponent> internal constructor(val component: T, private val row: Row, private val root: DialogPanel) {
  /**
   * Only FILL changes the layout; LEFT and RIGHT both leave the cell at the left, where the
   * platform's DSL puts a RIGHT cell at the right.
   */
  fun align(align: AlignX): Cell<T> = apply { if (align == AlignX.FILL) row.fill() }

  /**
   * Does nothing here, where the platform's DSL gives this cell's column the row's spare width.
   */
  fun resizableColumn(): Cell<T> = this

  fun applyToComponent(block: T.() -> Unit): Cell<T> = apply { component.block() }

  fun visible(isVisible: Boolean): Cell<T> = apply { component.isVisible = isVisible }

  /** A grey note after the cell. */
  fun comment(comment: String): Cell<T> = apply { row.component.add(JLabel(comment).apply { foreground = java.awt.Color.GRAY }) }

  internal fun bind(isModified: () -> Boolean, apply: () -> Unit, reset: () -> Unit): Cell<T> =
    apply { root.bindings += DialogPanel.Binding(isModified, apply, reset) }
}

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
fun <T : JComponent> Cell<T>.applyToComponent(block: T.() -> Unit): Cell<T> = applyToComponent(block)

fun <T : JCheckBox> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> =
  bind({ component.isSelected != getter() }, { setter(component.isSelected) }, { component.isSelected = getter() })

fun <T : JTextField> Cell<T>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<T> =
  bind({ component.text != getter() }, { setter(component.text) }, { component.text = getter() })
