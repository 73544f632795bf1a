// Stand-in for the platform's revisions read as bytes (com.intellij.openapi.vcs.changes.ByteBackedContentRevision).
package com.intellij.openapi.vcs.changes;

import org.jetbrains.annotations.Nullable;

public interface ByteBackedContentRevision extends ContentRevision {
  byte @Nullable [] getContentAsBytes();
}
