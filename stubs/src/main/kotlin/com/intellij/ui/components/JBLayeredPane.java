// Stand-in for the platform's layered pane (com.intellij.ui.components.JBLayeredPane): Swing's, each
// layer filling the pane.
package com.intellij.ui.components;

import java.awt.Component;
import java.awt.Dimension;
import javax.swing.JLayeredPane;

public class JBLayeredPane extends JLayeredPane {
  @Override
  public void doLayout() {
    for (Component child : getComponents()) child.setBounds(0, 0, getWidth(), getHeight());
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension size = new Dimension();
    for (Component child : getComponents()) {
      Dimension d = child.getPreferredSize();
      size.setSize(Math.max(size.width, d.width), Math.max(size.height, d.height));
    }
    return size;
  }
}
