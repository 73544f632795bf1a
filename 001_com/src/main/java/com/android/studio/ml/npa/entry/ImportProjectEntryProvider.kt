/*
 * Offers the project wizard one import entry while the import-project flag is on, and no entries
 * otherwise.
 */
package com.android.studio.ml.npa.entry

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.npw.project.AndroidProjectEntryProvider
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry

class ImportProjectEntryProvider : AndroidProjectEntryProvider {
  /**
   * As a getter, it re-reads the flag on every access, so a flag change shows without a new
   * provider.
   */
  override val projectEntries: List<ChooseAndroidProjectEntry> get() {
    return if (StudioFlags.IMPORT_PROJECT_ENABLED.get()) {
      listOf(ImportProjectEntry())
    } else {
      emptyList()
    }
  }
}
