// Stand-in for the platform's range marker (com.intellij.openapi.editor.RangeMarker). The core jar holds a
// copy stripped of its document and text range, so this copy, first on the class path, keeps the
// core's members and adds them.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.Segment;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import java.util.Comparator;

public interface RangeMarker extends Segment, UserDataHolder {
  Comparator<? super RangeMarker> BY_START_OFFSET = BY_START_OFFSET_THEN_END_OFFSET;

  Document getDocument();

  @Override
  int getStartOffset();

  @Override
  int getEndOffset();

  boolean isValid();

  default TextRange getTextRange() { return new TextRange(getStartOffset(), getEndOffset()); }

  boolean isGreedyToRight();

  boolean isGreedyToLeft();

  void dispose();
}
