// Stand-in for the platform's document (com.intellij.openapi.editor.Document). The core jar holds a copy
// stripped of its text-range reads and range markers, so this copy, first on the class path, keeps the
// core's members and adds them: a range marker follows the document's edits.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.impl.StandinRangeMarker;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

public interface Document extends UserDataHolder {
  Document[] EMPTY_ARRAY = new Document[0];

  default String getText() { return getImmutableCharSequence().toString(); }

  default String getText(TextRange range) { return range.subSequence(getImmutableCharSequence()).toString(); }

  default CharSequence getCharsSequence() { return getImmutableCharSequence(); }

  CharSequence getImmutableCharSequence();

  default int getTextLength() { return getImmutableCharSequence().length(); }

  int getLineCount();

  int getLineNumber(int offset);

  int getLineStartOffset(int line);

  int getLineEndOffset(int line);

  void replaceString(int startOffset, int endOffset, CharSequence s);

  boolean isWritable();

  long getModificationStamp();

  /**
   * Drops the listener, so no edit reaches it; the platform's document notifies its listeners of
   * every change.
   */
  default void addDocumentListener(DocumentListener listener) {}

  /**
   * Ignored here; the platform's document turns read-only when told to.
   */
  default void setReadOnly(boolean isReadOnly) {}

  void setText(CharSequence text);

  default boolean isInBulkUpdate() { return false; }

  /** A marker of [startOffset, endOffset) that moves with the edits of this document. */
  default RangeMarker createRangeMarker(int startOffset, int endOffset) { return new StandinRangeMarker(this, startOffset, endOffset); }
}
