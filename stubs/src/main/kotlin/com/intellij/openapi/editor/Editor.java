// Stand-in for the IntelliJ Platform's text editor (com.intellij.openapi.editor.Editor): the stand-in
// editor (com.intellij.idea.StandinEditor) is one. Written in Java so that Kotlin callers can both
// implement getDocument() and read editor.document.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;

public interface Editor {
  @NotNull Document getDocument();
}
