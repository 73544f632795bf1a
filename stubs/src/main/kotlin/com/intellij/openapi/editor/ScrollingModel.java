// Stand-in for the platform's editor scrolling (com.intellij.openapi.editor.ScrollingModel): scrolls the
// caret into view, and tells which part of the view shows.
package com.intellij.openapi.editor;

import java.awt.Rectangle;

public interface ScrollingModel {
  void scrollToCaret(ScrollType scrollType);

  /** The part of the editor's view that shows; an editor that cannot scroll shows none. */
  default Rectangle getVisibleArea() {
    return new Rectangle();
  }
}
