// Stand-in for the platform's editor caret (com.intellij.openapi.editor.CaretModel): moves the caret.
package com.intellij.openapi.editor;

public interface CaretModel {
  void moveToOffset(int offset);
}
