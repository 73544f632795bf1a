// Stand-in for the IntelliJ Platform's syntax highlighter (com.intellij.openapi.fileTypes.SyntaxHighlighter):
// a lexer for the editor and the colour keys of each of its token types. Written in Java so that
// Kotlin callers can both override getHighlightingLexer() and read highlighter.highlightingLexer.
package com.intellij.openapi.fileTypes;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public interface SyntaxHighlighter {
  @NotNull Lexer getHighlightingLexer();

  TextAttributesKey @NotNull [] getTokenHighlights(IElementType tokenType);
}
