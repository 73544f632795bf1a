// Stand-in for the platform's file revisions (com.intellij.openapi.vcs.changes.ContentRevision): a
// file's text at one revision.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ContentRevision {
  @Nullable String getContent();

  @NotNull FilePath getFile();

  /**
   * A String here; the platform's returns a VcsRevisionNumber.
   */
  @NotNull String getRevisionNumber();
}
