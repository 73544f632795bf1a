// Stand-in for the platform's per-editor settings (com.intellij.openapi.editor.EditorSettings): which
// gutter areas an editor shows.
package com.intellij.openapi.editor;

public interface EditorSettings {
  boolean isLineNumbersShown();

  void setLineNumbersShown(boolean shown);

  boolean isFoldingOutlineShown();

  void setFoldingOutlineShown(boolean shown);

  boolean isLineMarkerAreaShown();

  void setLineMarkerAreaShown(boolean shown);
}
