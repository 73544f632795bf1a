package com.android.studio.ml.vcs.action

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListManager

/** Whether the change is a file left in conflict by a merge, rebase, cherry-pick or revert. */
val Change.isConflicting: Boolean
  get() = fileStatus == FileStatus.MERGED_WITH_CONFLICTS

/** The path of the change's file: after the change, or before it for a deletion; null when it has neither. */
fun Change.safeFilePath(): FilePath? = (afterRevision ?: beforeRevision)?.file

/** The conflicting files at or under this path. */
fun FilePath.getConflictingFiles(project: Project): List<FilePath> =
  ChangeListManager.getInstance(project).allChanges.filter { it.isConflicting }.mapNotNull { it.safeFilePath() }.filter { it.isUnder(this, false) }

/** Whether a conflicting file lies at or under this path. */
fun FilePath.hasConflict(project: Project): Boolean = getConflictingFiles(project).isNotEmpty()
