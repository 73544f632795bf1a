// Stand-in for the IntelliJ Platform's JBTable (com.intellij.ui.table): a Swing table. It is Java, as
// the platform's is, so that Kotlin callers can use the property `showGrid` (this getter and
// JTable's setter).
package com.intellij.ui.table;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JBTable extends JTable {
  public JBTable(TableModel model) {
    super(model);
  }

  public boolean getShowGrid() {
    return getShowHorizontalLines() && getShowVerticalLines();
  }
}
