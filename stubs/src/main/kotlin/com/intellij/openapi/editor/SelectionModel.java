// Stand-in for the platform's editor selection (com.intellij.openapi.editor.SelectionModel): selects
// a range of the editor's document.
package com.intellij.openapi.editor;

public interface SelectionModel {
  void setSelection(int startOffset, int endOffset);

  /** Clears the selection; a model that keeps none has nothing to clear. */
  default void removeSelection() {}
}
