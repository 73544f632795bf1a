// Stand-in for the platform's editor selection (com.intellij.openapi.editor.SelectionModel): selects
// a range of the editor's document.
package com.intellij.openapi.editor;

public interface SelectionModel {
  void setSelection(int startOffset, int endOffset);

  /** Clears the selection; a model that keeps none has nothing to clear. */
  default void removeSelection() {}

  /** Where the selection starts and ends in the document; both the same without a selection. */
  default int getSelectionStart() {
    return 0;
  }

  default int getSelectionEnd() {
    return getSelectionStart();
  }

  default boolean hasSelection() {
    return getSelectionStart() != getSelectionEnd();
  }

  /** Whether a caret has a selection; the stand-in editors have one caret. */
  default boolean hasSelection(boolean anyCaret) {
    return hasSelection();
  }

  /** The selected text, or null without a selection. */
  default String getSelectedText(boolean allCarets) {
    // Null even with a selection unless overridden; the platform's model gives the selected text.
    return null;
  }

  default String getSelectedText() {
    return getSelectedText(false);
  }
}
