// Stand-in for the IntelliJ Platform's table models (com.intellij.util.ui): a Swing table model over
// a list of items, with one ColumnInfo per column.
package com.intellij.util.ui

import javax.swing.table.AbstractTableModel

abstract class ColumnInfo<Item, Aspect>(val name: String) {
  abstract fun valueOf(item: Item): Aspect?

  open fun getComparator(): Comparator<Item>? = null

  open fun isCellEditable(item: Item): Boolean = false

  open fun setValue(item: Item, value: Aspect?) {}

  open fun getColumnClass(): Class<*> = String::class.java
}

class ListTableModel<Item>(vararg columns: ColumnInfo<Item, *>) : AbstractTableModel() {
  val columnInfos: Array<out ColumnInfo<Item, *>> = columns
  private val rows = mutableListOf<Item>()

  var items: List<Item>
    get() = rows.toList()
    set(value) {
      rows.clear()
      rows.addAll(value)
      fireTableDataChanged()
    }

  fun addRow(item: Item) {
    rows += item
    fireTableRowsInserted(rows.lastIndex, rows.lastIndex)
  }

  fun removeRow(index: Int) {
    rows.removeAt(index)
    fireTableRowsDeleted(index, index)
  }

  fun getItem(index: Int): Item = rows[index]

  override fun getRowCount(): Int = rows.size

  override fun getColumnCount(): Int = columnInfos.size

  override fun getColumnName(column: Int): String = columnInfos[column].name

  override fun getColumnClass(column: Int): Class<*> = columnInfos[column].getColumnClass()

  override fun getValueAt(row: Int, column: Int): Any? = columnInfos[column].valueOf(rows[row])

  override fun isCellEditable(row: Int, column: Int): Boolean = columnInfos[column].isCellEditable(rows[row])

  override fun setValueAt(value: Any?, row: Int, column: Int) {
    @Suppress("UNCHECKED_CAST")
    (columnInfos[column] as ColumnInfo<Item, Any?>).setValue(rows[row], value)
    fireTableCellUpdated(row, column)
  }
}
