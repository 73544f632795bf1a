/*
 * Supplies the AI entry to the Android project entry list, controlled by a Studio flag.
 */
package com.android.studio.ml.npa.entry

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.npw.project.AndroidProjectEntryProvider
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry

class AiProjectEntryProvider : AndroidProjectEntryProvider {
  override val projectEntries: List<ChooseAndroidProjectEntry>
    get() {
      // The flag is read on each access, so a change takes effect the next time entries are
      // queried; when it is off, the list is empty.
      return if (StudioFlags.GEMINI_NEW_PROJECT_AGENT.get()) {
        listOf(AiProjectEntry())
      } else {
        emptyList()
      }
    }
}
