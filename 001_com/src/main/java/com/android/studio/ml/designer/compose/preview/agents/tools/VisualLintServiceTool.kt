/*
 * Defines an agent tool that checks a Compose preview for accessibility, color contrast,
 * typography and form-factor issues by passing its arguments to a VisualLintToolHandler.
 * createHandler builds a new handler for each call from the tool context, the arguments and either
 * a test-injected VisualLintService or the project's own instance. Calls travel as SimplePayload
 * values serialized with the ComposePreviewToolArgs serializer under a fixed serialization id.
 * createPayload wraps arguments with an icon and localized running and completed messages.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.studio.ml.SmlBundle
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintService
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.datamodel.icons.ToolIconEnum
import kotlinx.serialization.KSerializer
import org.jetbrains.annotations.TestOnly

@ToolDescription(
  summary = "Returns a list of Accessibility, Color Contrast, Typography and form factor issues of the Compose preview",
  description = "Use this tool to identify Accessibility, Color Contrast, Typography and form factor issues with a Compose Preview",
  examples = [],
)
@ToolResult(
  description = "Output: returns a list of issues:\n" +
    "- Empty list: no issues has been detected\n" +
    "- Returns error if no Previews has been found in the input or if the Preview fails to render.\n" +
    "- A list of type List<VisualLintRenderIssue> if UI issues has been detected.\n" +
    "\n" +
    "The UI issues can be of type:\n" +
    "- Accessibility\n" +
    "- Color contrast\n" +
    "- Typography\n" +
    "- Adaptive and layout issues with many different form factors."
)
class VisualLintServiceTool : Tool<ComposePreviewToolArgs> {
  override val name = "visual_lint_service_tool"

  /**
   * Null in normal use; tests set it before handlers are created so createHandler uses it instead
   * of the project's service.
   */
  private var visualLintServiceForTest: VisualLintService? = null

  @TestOnly
  fun setVisualLintServiceForTest(visualLintService: VisualLintService?) {
    this.visualLintServiceForTest = visualLintService
  }

  override fun createHandler(context: ToolContext, args: ComposePreviewToolArgs): ToolHandler {
    return VisualLintToolHandler(
      context,
      args,
      visualLintServiceForTest ?: VisualLintService.getInstance(context.project),
    )
  }

  override val payloadSerializer: KSerializer<out ToolCallPayload<ComposePreviewToolArgs>> =
    SimplePayload.serializer(ComposePreviewToolArgs.serializer())

  /**
   * Fixed string naming this payload format, paired with payloadSerializer above.
   */
  override val serializationId = "SimplePayload_VisualLintServiceTool_v1"

  companion object {
    /**
     * Creates a payload to call [VisualLintServiceTool] on a preview.
     */
    fun createPayload(args: ComposePreviewToolArgs): ToolCallPayload<ComposePreviewToolArgs> {
      return SimplePayload(
        args,
        ToolIconEnum.UICHECK,
        SmlBundle.message("sml.studiobot.timeline.agent.tool.visualLint.running"),
        SmlBundle.message("sml.studiobot.timeline.agent.tool.visualLint.completed"),
      )
    }
  }
}
