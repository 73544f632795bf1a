/*
 * Shows the outcome of an in-memory Compose preview tool call in the agent timeline as an error
 * line, a progress line, or a wrapping grid of labeled preview images. Render checks the payload
 * in a fixed order: any error comes first, then image blobs, and a payload with neither counts as
 * still running. When blobs are present, a LaunchedEffect passes them to decodePayloadImages.
 * Drawing then reads the controller's decodedImages and isDecodingError, so the controller holds
 * the state shared between decoding and display.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.components.showToolCallDebugInfoAsState
import com.android.studio.ml.bot.ui.compose.timeline.messages.SingleLineToolCall
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.ui.api.ToolPayloadRenderer
import com.intellij.openapi.project.Project
import java.awt.image.BufferedImage
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.typography

/**
 * [ToolPayloadRenderer] for a call to the ShowInMemoryComposePreview tool.
 *
 * It will show the generic tool call execution spinner, the preview images or the error.
 */
class ShowInMemoryComposePreviewToolRenderer :
  ToolPayloadRenderer<ShowInMemoryComposePreviewTool.Payload, ShowInMemoryComposePreviewToolController> {

  /**
   * Matches on the payload's type alone; createController then builds a fresh controller for each
   * call and uses none of the project, step or payload arguments.
   */
  override fun canRender(payload: ToolCallPayload<*>): Boolean =
    payload is ShowInMemoryComposePreviewTool.Payload

  override fun createController(
    project: Project,
    stepId: String,
    step: ToolCallStep,
    payload: ShowInMemoryComposePreviewTool.Payload,
  ) = ShowInMemoryComposePreviewToolController()

  @Composable
  override fun Render(
    payload: ShowInMemoryComposePreviewTool.Payload,
    controller: ShowInMemoryComposePreviewToolController,
  ) {
    // The error check runs before the image check, so a payload that carries both an error and
    // image blobs shows only the error view.
    val isError = payload.error != null
    val isSuccess = payload.imageBlobs.isNotEmpty()

    when {
      isError -> RenderErrorView(payload, controller)
      isSuccess -> RenderAllPreviews(payload, controller)
      else -> RenderProgressView()
    }
  }

  @Composable
  private fun RenderAllPreviews(
    payload: ShowInMemoryComposePreviewTool.Payload,
    controller: ShowInMemoryComposePreviewToolController,
  ) {
    val imageBlobs = payload.imageBlobs

    // Keyed on imageBlobs, so decoding restarts only when the blobs change and not on every
    // recomposition; until decodedImages is filled, the progress view stays visible.
    LaunchedEffect(imageBlobs) { decodePayloadImages(controller, payload) }

    when {
      // A decoding failure reported by the controller takes precedence, even if some images have
      // already been decoded.
      controller.isDecodingError -> RenderErrorView(payload, controller)
      controller.decodedImages.isEmpty() -> RenderProgressView()
      else -> {
        FlowRow(
          modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
          horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
          verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
          // Labels are matched to images by position. getOrNull returns null when there are fewer
          // labels than images, so three images with two labels leave the third tile untitled.
          controller.decodedImages.forEachIndexed { index, image ->
            val label = payload.labels.getOrNull(index)
            when (image) {
              // A null slot is shown as a failure tile while the other images in the row still
              // render.
              null -> RenderFailedPreview(label)
              else -> RenderPreview(image, label)
            }
          }
        }
      }
    }
  }

  @Composable
  private fun RenderPreview(image: BufferedImage, label: String?) {
    // Remembered per image instance, so the painter is rebuilt only when a different BufferedImage
    // arrives, not on each recomposition.
    val painter = remember(image) { image.toPainter() }

    Column(
      modifier = Modifier.widthIn(max = 300.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      if (label != null) {
        Text(
          text = label,
          modifier = Modifier.padding(bottom = 4.dp),
          color = JewelTheme.globalColors.text.info,
          style = JewelTheme.typography.medium,
        )
      }

      // The column caps the width at 300dp and this modifier caps the height at 400dp; Fit scaling
      // keeps the aspect ratio within both limits.
      Image(
        painter = painter,
        contentDescription = label,
        modifier = Modifier.heightIn(max = 400.dp),
        contentScale = ContentScale.Fit,
      )
    }
  }

  @Composable
  private fun RenderFailedPreview(label: String?) {
    // Uses the same width cap and label styling as RenderPreview, so failed and successful tiles
    // line up in the flow row.
    Column(
      modifier = Modifier.widthIn(max = 300.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      if (label != null) {
        Text(
          text = label,
          modifier = Modifier.padding(bottom = 4.dp),
          color = JewelTheme.globalColors.text.info,
          style = JewelTheme.typography.medium,
        )
      }

      Row(modifier = Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(key = AllIconsKeys.Nodes.ErrorIntroduction, contentDescription = null)
        Spacer(modifier = Modifier.width(5.dp))
        Text(
          text =
            SmlBundle.message(
              "sml.studiobot.timeline.agent.tool.showInMemoryComposePreview.error.failedToRender"
            ),
          color = JewelTheme.globalColors.text.error,
          style = JewelTheme.typography.medium,
        )
      }
    }
  }

  @Composable
  private fun RenderErrorView(
    payload: ShowInMemoryComposePreviewTool.Payload,
    controller: ShowInMemoryComposePreviewToolController? = null,
  ) {
    val showDebugInfo by showToolCallDebugInfoAsState()

    // The payload's own error text is preferred. The generic decoding message is used only when
    // the payload has no error and a controller is passed that reports a decoding failure;
    // otherwise errorMessage stays null and no details appear.
    val errorMessage =
      payload.error
        ?: controller
          ?.takeIf { it.isDecodingError }
          ?.let {
            SmlBundle.message(
              "sml.studiobot.timeline.agent.tool.showInMemoryComposePreview.error.failedToDecodeImages"
            )
          }

    Column(modifier = Modifier.fillMaxWidth()) {
      // The failure title is always shown, whatever the debug setting.
      SingleLineToolCall {
        Text(SmlBundle.message("sml.studiobot.timeline.agent.tool.showInMemoryComposePreview.error.renderFailedTitle"))
      }
      // The error details are only shown when tool call debug info is enabled.
      if (showDebugInfo && errorMessage != null) {
        Spacer(modifier = Modifier.height(6.dp))
        Text(text = errorMessage)
      }
    }
  }

  @Composable
  private fun RenderProgressView() {
    // The same line covers both the wait for the tool's result and the wait for image decoding.
    SingleLineToolCall {
      Text(SmlBundle.message("sml.studiobot.timeline.agent.tool.showInMemoryComposePreview.progress"))
    }
  }
}
