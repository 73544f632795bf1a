package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.designer.compose.preview.agents.tools.CompareImagesTool
import com.android.studio.ml.designer.compose.preview.agents.tools.CopyBinaryFileTool
import com.android.studio.ml.designer.compose.preview.agents.tools.LocateAndroidResourcesTool
import com.android.studio.ml.designer.compose.preview.agents.tools.RenderComposePreviewTool
import com.android.studio.ml.designer.compose.preview.agents.tools.ResolveResourceTool
import com.android.studio.ml.designer.compose.preview.agents.tools.ShowInMemoryComposePreviewTool
import com.android.studio.ml.designer.compose.preview.agents.tools.VerifyBatchVisualParityTool
import com.android.studio.ml.designer.compose.preview.agents.tools.VisualLintServiceTool
import com.android.tools.idea.flags.StudioFlags
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId

/** Offers the Compose preview agents' tools that are built so far (ComposePreviewToolsProvider also names the material symbol tools, not written yet). */
internal class ComposePreviewAgentToolsProvider : AbstractToolsProvider() {
  init {
    register(ToolSetId.RENDER_COMPOSE_PREVIEW, RenderComposePreviewTool::class) { true }
    register(ToolSetId.FIX_VISUAL_LINT, VisualLintServiceTool::class) { true }
    register(ToolSetId.LOCATE_ANDROID_RESOURCES, LocateAndroidResourcesTool::class)
    register(ToolSetId.RESOLVE_RESOURCE, ResolveResourceTool::class)
    register(ToolSetId.COPY_BINARY_FILE, CopyBinaryFileTool::class)
    register(ToolSetId.COMPOSE_VISUAL_COMPARISON_JUDGE, CompareImagesTool::class)
    register(ToolSetId.COMPOSE_VISUAL_COMPARISON_JUDGE, VerifyBatchVisualParityTool::class)
    register(ToolSetId.SHOW_IN_MEMORY_COMPOSE_PREVIEW, ShowInMemoryComposePreviewTool::class) {
      StudioFlags.COMPOSE_IN_MEMORY_PREVIEW_ENABLED.get()
    }
  }
}
