package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.designer.compose.preview.agents.tools.LocateAndroidResourcesTool
import com.android.studio.ml.designer.compose.preview.agents.tools.ResolveResourceTool
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId

/** Offers the Android resource tools that the layout migration agents name. */
internal class AndroidResourceToolsProvider : AbstractToolsProvider() {
  init {
    register(ToolSetId.LOCATE_ANDROID_RESOURCES, LocateAndroidResourcesTool::class)
    register(ToolSetId.RESOLVE_RESOURCE, ResolveResourceTool::class)
  }
}
