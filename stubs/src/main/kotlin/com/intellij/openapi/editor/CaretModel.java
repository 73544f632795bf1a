// Stand-in for the platform's editor caret (com.intellij.openapi.editor.CaretModel): moves the caret.
package com.intellij.openapi.editor;

public interface CaretModel {
  void moveToOffset(int offset);

  /** The caret's document offset; a model that keeps no caret stays at the start. */
  default int getOffset() {
    return 0;
  }

  /** The editor's caret. */
  default Caret getPrimaryCaret() {
    int offset = getOffset();
    return new Caret() {
      public int getOffset() { return offset; }
      // The line is always 0 and the column is the offset; the platform's caret counts lines.
      public LogicalPosition getLogicalPosition() { return new LogicalPosition(0, offset); }
    };
  }

  /** How many carets the editor has. */
  default int getCaretCount() {
    return 1;
  }
}
