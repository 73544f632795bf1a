// Stand-in for the platform's editor colour scheme (com.intellij.openapi.editor.colors.EditorColorsScheme):
// the attributes and colours of keys, and the editor's background. Java so that Kotlin callers read
// the platform's nullable answers either way.
package com.intellij.openapi.editor.colors;

import com.intellij.openapi.editor.markup.TextAttributes;
import java.awt.Color;

public interface EditorColorsScheme {
  TextAttributes getAttributes(TextAttributesKey key);

  Color getColor(ColorKey key);

  Color getDefaultBackground();
}
