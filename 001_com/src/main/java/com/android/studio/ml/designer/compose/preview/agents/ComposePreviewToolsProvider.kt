/*
 * Registers the Compose preview agent tools with the agent SDK when the provider is created, each
 * under a ToolSetId. Most registrations pass a lambda that decides whether the tool is enabled.
 * Some lambdas always return true. Others read a StudioFlags value, and three of them read the
 * material symbols flag. Instructions are attached only to the find-material-symbols registration.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.designer.compose.preview.agents.tools.CompareImagesTool
import com.android.studio.ml.designer.compose.preview.agents.tools.CopyBinaryFileTool
import com.android.studio.ml.designer.compose.preview.agents.tools.LocateAndroidResourcesTool
import com.android.studio.ml.designer.compose.preview.agents.tools.RenderComposePreviewTool
import com.android.studio.ml.designer.compose.preview.agents.tools.ResolveResourceTool
import com.android.studio.ml.designer.compose.preview.agents.tools.ShowInMemoryComposePreviewTool
import com.android.studio.ml.designer.compose.preview.agents.tools.VerifyBatchVisualParityTool
import com.android.studio.ml.designer.compose.preview.agents.tools.VisualLintServiceTool
import com.android.studio.ml.designer.compose.preview.agents.tools.material.DownloadMaterialSymbolTool
import com.android.studio.ml.designer.compose.preview.agents.tools.material.FindMaterialSymbolsTool
import com.android.studio.ml.designer.compose.preview.agents.tools.material.MaterialSymbolsSearchTool
import com.android.tools.idea.flags.StudioFlags
import com.google.studiobot.agentsdk.tools.AbstractToolsProvider
import com.google.studiobot.datamodel.tools.ToolSetId

/** Registers Compose preview tools with Studio Bot. */
internal class ComposePreviewToolsProvider : AbstractToolsProvider() {
  init {
    // The lambda always returns true, so only the provider decides whether the tool is offered.
    register(ToolSetId.RENDER_COMPOSE_PREVIEW, RenderComposePreviewTool::class) { true }

    // Enabled only while the in-memory preview flag is on.
    register(ToolSetId.SHOW_IN_MEMORY_COMPOSE_PREVIEW, ShowInMemoryComposePreviewTool::class) {
      StudioFlags.COMPOSE_IN_MEMORY_PREVIEW_ENABLED.get()
    }

    // The material symbols instructions are attached to this tool only, even though the download
    // and search tools rely on the same flag.
    register(ToolSetId.FIND_MATERIAL_SYMBOLS, FindMaterialSymbolsTool::class) {
        StudioFlags.MATERIAL_SYMBOLS_TOOL.get()
      }
      .withInstructions(MATERIAL_SYMBOLS_INSTRUCTIONS)

    register(ToolSetId.DOWNLOAD_MATERIAL_SYMBOL, DownloadMaterialSymbolTool::class) {
      StudioFlags.MATERIAL_SYMBOLS_TOOL.get()
    }

    register(ToolSetId.FIX_VISUAL_LINT, VisualLintServiceTool::class) { true }

    // These registrations pass no lambda, so whether they are enabled rests on the base provider's
    // default.
    register(ToolSetId.LOCATE_ANDROID_RESOURCES, LocateAndroidResourcesTool::class)
    register(ToolSetId.RESOLVE_RESOURCE, ResolveResourceTool::class)
    register(ToolSetId.COPY_BINARY_FILE, CopyBinaryFileTool::class)
    // CompareImagesTool and VerifyBatchVisualParityTool are both registered under the same visual
    // comparison judge id.
    register(ToolSetId.COMPOSE_VISUAL_COMPARISON_JUDGE, CompareImagesTool::class)
    register(ToolSetId.COMPOSE_VISUAL_COMPARISON_JUDGE, VerifyBatchVisualParityTool::class)
    register(ToolSetId.MATERIAL_SYMBOL_SEARCH, MaterialSymbolsSearchTool::class) { StudioFlags.MATERIAL_SYMBOLS_TOOL.get() }
  }
}
