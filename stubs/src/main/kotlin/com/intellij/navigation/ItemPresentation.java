// Stand-in for the IntelliJ Platform's item presentation (com.intellij.navigation.ItemPresentation):
// the text, location and icon of a tree or list item. The core jar holds a copy stripped of
// getPresentableText, so this copy, first on the class path, keeps it. Written in Java so that Kotlin
// callers can both override getPresentableText() and read presentation.presentableText.
package com.intellij.navigation;

import javax.swing.Icon;
import org.jetbrains.annotations.Nullable;

public interface ItemPresentation {
  @Nullable String getPresentableText();

  default @Nullable String getLocationString() { return null; }

  @Nullable Icon getIcon(boolean unused);
}
