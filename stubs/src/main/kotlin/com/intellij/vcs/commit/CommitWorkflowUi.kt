// Stand-in for the platform's commit view API (com.intellij.vcs.commit: CommitWorkflowUi,
// CommitMessageUi): the changes it shows and includes, and its message.
package com.intellij.vcs.commit

import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change

interface CommitWorkflowUi {
  val commitMessageUi: CommitMessageUi
  val displayedChanges: List<Change>
  val includedChanges: List<Change>
  val displayedUnversionedFiles: List<FilePath>
  val includedUnversionedFiles: List<FilePath>
}

interface CommitMessageUi {
  var text: String
}
