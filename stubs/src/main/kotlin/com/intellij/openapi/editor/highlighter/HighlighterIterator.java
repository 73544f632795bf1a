// Stand-in for the IntelliJ Platform's highlighter iterator
// (com.intellij.openapi.editor.highlighter.HighlighterIterator): walks the tokens of the editor's
// highlighting lexer. The stand-in editor hands one to the quote handler; an EditorHighlighter gives
// one with each token's colours. Java, so that Kotlin callers read its getters as properties.
package com.intellij.openapi.editor.highlighter;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.psi.tree.IElementType;

public interface HighlighterIterator {
  int getStart();

  int getEnd();

  IElementType getTokenType();

  void advance();

  void retreat();

  boolean atEnd();

  Document getDocument();

  /** The colours of the token; plain unless the highlighter colours it. */
  default TextAttributes getTextAttributes() { return new TextAttributes(); }
}
