// Stand-in for the IntelliJ Platform's file type (com.intellij.openapi.fileTypes.FileType). The core
// jar holds a copy stripped of getDefaultExtension and getDisplayName, so this copy, first on the
// class path, keeps them. Written in Java so that Kotlin callers can both override getName() and read
// fileType.name.
package com.intellij.openapi.fileTypes;

import com.intellij.openapi.vfs.VirtualFile;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileType {
  FileType[] EMPTY_ARRAY = new FileType[0];

  @NotNull String getName();

  @NotNull String getDescription();

  default @NotNull String getDisplayName() { return getName(); }

  @NotNull String getDefaultExtension();

  @Nullable Icon getIcon();

  boolean isBinary();

  default @Nullable String getCharset(@NotNull VirtualFile file, byte @NotNull [] content) { return null; }
}
