// Stand-in for the IntelliJ Platform's commenter (com.intellij.lang.Commenter): a language's line and
// block comment markers. The core jar holds a copy stripped of the commented-block members, so this
// copy, first on the class path, keeps them.
package com.intellij.lang;

import org.jetbrains.annotations.Nullable;

public interface Commenter {
  @Nullable String getLineCommentPrefix();

  @Nullable String getBlockCommentPrefix();

  @Nullable String getBlockCommentSuffix();

  @Nullable String getCommentedBlockCommentPrefix();

  @Nullable String getCommentedBlockCommentSuffix();
}
