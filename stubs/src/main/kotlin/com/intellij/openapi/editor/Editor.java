// Stand-in for the IntelliJ Platform's text editor (com.intellij.openapi.editor.Editor): the stand-in
// editor (com.intellij.idea.StandinEditor) is one. Written in Java so that Kotlin callers can both
// implement getDocument() and read editor.document.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.MarkupModel;
import java.awt.Point;
import org.jetbrains.annotations.NotNull;

public interface Editor extends com.intellij.openapi.util.UserDataHolder {
  @NotNull Document getDocument();

  /** The project of the editor's file; null for an editor outside a project. */
  default com.intellij.openapi.project.Project getProject() {
    return null;
  }

  /** The editor's selection; an editor without one ignores selections. */
  default @NotNull SelectionModel getSelectionModel() {
    return (start, end) -> {};
  }

  default boolean isDisposed() {
    return false;
  }

  /** The editor's inlays; an editor without them shows none. */
  default @NotNull InlayModel getInlayModel() {
    return new InlayModel() {
      @Override
      public <T extends EditorCustomElementRenderer> Inlay<T> addBlockElement(int offset, boolean relatesToPrecedingText, boolean showAbove, int priority, @NotNull T renderer) {
        // Adds nothing and gives null, which the platform's model does only for an inlay it cannot
        // add.
        return null;
      }
    };
  }

  /** The editor's caret; an editor without one ignores moves. */
  default @NotNull CaretModel getCaretModel() {
    return offset -> {};
  }

  /** Scrolls the editor; an editor that cannot scroll ignores it. */
  default @NotNull ScrollingModel getScrollingModel() {
    return scrollType -> {};
  }

  /** Which gutter areas the editor shows; an editor without a gutter keeps none. */
  default @NotNull EditorSettings getSettings() {
    return new EditorSettings() {
      public boolean isLineNumbersShown() { return false; }
      public void setLineNumbersShown(boolean shown) {}
      public boolean isFoldingOutlineShown() { return false; }
      public void setFoldingOutlineShown(boolean shown) {}
      public boolean isLineMarkerAreaShown() { return false; }
      public void setLineMarkerAreaShown(boolean shown) {}
    };
  }

  /** The editor's highlighters. */
  @NotNull MarkupModel getMarkupModel();

  /** The colour scheme the editor paints in. */
  default @NotNull EditorColorsScheme getColorsScheme() {
    return EditorColorsManager.getInstance().getGlobalScheme();
  }

  /** The height of a line of text, in pixels. */
  int getLineHeight();

  /** Where in the editor's view the character at [offset] is drawn. */
  @NotNull Point offsetToXY(int offset);
}
