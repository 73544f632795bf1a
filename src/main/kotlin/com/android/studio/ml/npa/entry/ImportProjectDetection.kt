/*
 * Checks a chosen import folder after a synchronous recursive refresh from disk: an empty folder
 * yields true and no profile, else false and the source profile the registry detects under a read
 * action.
 */
package com.android.studio.ml.npa.entry

import com.android.studio.ml.npa.import_.MigrationProfileRegistry
import com.android.studio.ml.npa.import_.SourceMigrationProfile
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.vfs.VirtualFile

/** Whether the selected folder [dir] is empty, and the source profile detected in it. */
internal fun ImportProjectEntryModel.detectSourceProfile(dir: VirtualFile, path: String): Pair<Boolean, SourceMigrationProfile?> {
  dir.refresh(false, true)
  if (dir.children.isEmpty()) return true to null
  return false to runReadAction { MigrationProfileRegistry.detectSourceMigrationProfile(dir) }
}
