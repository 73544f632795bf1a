/*
 * Registers the release-notes tool class under the tool set id that the upgrade agent adds.
 */
package com.android.studio.ml.gradle.updatedeps

import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId

class DependencyToolsProviderV2 : AbstractToolsProvider() {
  init {
    register(ToolSetId.RELEASE_NOTES, ReleaseNotesTool::class)
  }
}
