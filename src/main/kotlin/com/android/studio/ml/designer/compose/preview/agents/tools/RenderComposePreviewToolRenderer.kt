/*
 * Draws the chat card of a render_compose_preview call. Render shows the error line when the
 * payload carries one. Otherwise it asks the controller to decode the current and the previous
 * image, shows the running text until the first decoded image exists, and then shows either a
 * comparison with the previous render or the single image, which opens the composable in the
 * editor when clicked.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.components.localProject
import com.android.studio.ml.bot.ui.compose.timeline.messages.SingleLineToolCall
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import kotlinx.coroutines.launch
import org.jetbrains.jewel.ui.component.Text

/**
 * The card of a render_compose_preview call: the image, or the comparison with the previous render of the same preview.
 * Clicking the image opens the composable in the editor.
 */
class RenderComposePreviewToolRenderer :
  ToolPayloadRenderer<RenderComposePreviewTool.Payload, ShowInMemoryComposePreviewToolController> {
  /**
   * Only render_compose_preview payloads are drawn here; other tool payloads are left to other
   * renderers.
   */
  override fun canRender(payload: ToolCallPayload<*>): Boolean = payload is RenderComposePreviewTool.Payload

  /**
   * Each step gets its own controller, so decoded images are never shared between cards.
   */
  override fun createController(project: Project, stepId: String, step: ToolCallStep, payload: RenderComposePreviewTool.Payload) =
    ShowInMemoryComposePreviewToolController()

  @Composable
  override fun Render(payload: RenderComposePreviewTool.Payload, controller: ShowInMemoryComposePreviewToolController) {
    val error = payload.error
    // An error ends the card at a single status line; no decoding is started.
    if (error != null) {
      SingleLineToolCall { Text("${SmlBundle.message("sml.studiobot.render.toolcall.status.fail")}: $error") }
      return
    }
    // The effect restarts whenever either blob changes. The list puts the current image first and
    // the previous one second, which the lookups below rely on.
    LaunchedEffect(payload.imageBlob, payload.previousImageBlob) {
      controller.decodeImages(listOfNotNull(payload.imageBlob, payload.previousImageBlob))
    }
    // Until decoding finishes the list is empty, which makes current null and shows the running
    // text.
    val current = controller.decodedImages.firstOrNull()
    when {
      current == null -> SingleLineToolCall { Text(payload.runningDisplayText) }
      // The previous image may still be null here, for example when it failed to decode;
      // ComparisonView receives it as given.
      payload.previousImageBlob != null -> ComparisonView(controller.decodedImages.getOrNull(1), current)
      else -> {
        val project = localProject.current
        val scope = rememberCoroutineScope()
        // The click is disabled when there is no project, so the non-null assertion runs only
        // while a project is present.
        val open = Modifier.clickable(enabled = project != null) { scope.launch { navigateToComposable(project!!, payload.args.filePath, payload.args.composableName) } }
        // The painter is remembered per decoded image, so it is rebuilt only when the image
        // changes; its height is capped at 400dp.
        Image(remember(current) { current.toPainter() }, payload.args.composableName, Modifier.heightIn(max = 400.dp).then(open), contentScale = ContentScale.Fit)
      }
    }
  }
}
