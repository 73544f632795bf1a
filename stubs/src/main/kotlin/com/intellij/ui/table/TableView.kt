// Stand-in for the IntelliJ Platform's TableView (com.intellij.ui.table): a table whose rows are the
// items of a ListTableModel.
package com.intellij.ui.table

import com.intellij.util.ui.ListTableModel

class TableView<Item>(val listTableModel: ListTableModel<Item>) : JBTable(listTableModel)
