// Stand-in for the platform's editor scrolling (com.intellij.openapi.editor.ScrollingModel): scrolls the
// caret into view.
package com.intellij.openapi.editor;

public interface ScrollingModel {
  void scrollToCaret(ScrollType scrollType);
}
