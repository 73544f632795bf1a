/*
 * Captures the running device's screen for the agent and shows the result. ScreenshotTool's
 * handler starts with an empty ScreenshotToolPayload and runs `screencap -p` through
 * onTheRunningDevice. It wraps the PNG bytes in a blob and replaces its payload, so
 * DeviceToolHandler's second update shows the image, and the same blob goes to the model with the
 * response. ScreenshotPayloadControllerImpl backs the payload's card and opens the captured image
 * in a dialog.
 */
package com.android.studio.ml.device

import com.android.studio.ml.SmlBundle
import com.google.studiobot.agentsdk.tools.NoArgs
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.trajectory.ToolCallStep
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobSerializer
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.ui.api.PayloadController
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import javax.swing.ImageIcon
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A screenshot call: the captured image once taken. */
@Serializable
@SerialName("ScreenshotToolPayload")
data class ScreenshotToolPayload(@Serializable(with = BlobSerializer::class) val screenshot: Blob? = null) : ToolCallPayload<NoArgs> {
  /**
   * The tool takes no arguments, so every payload carries NoArgs.
   */
  override val args = NoArgs

  /**
   * The icon and texts are fixed and read from SmlBundle, whether or not a screenshot has been
   * taken.
   */
  override val icon: ToolIconEnum
    get() = ToolIconEnum.SCREENSHOT

  override val runningDisplayText: String
    get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.screenshot.running")

  override val completedDisplayText: String
    get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.screenshot.completed")
}

@ToolDescription(summary = "Takes a screenshot of the running device's screen and returns it as an image.")
class ScreenshotTool : Tool<NoArgs> {
  override val name = "screenshot"
  override val isReadOnly = true
  /**
   * The payload type is ScreenshotToolPayload, not SimplePayload, so its id and serializer differ
   * from those of the other device tools.
   */
  override val serializationId = "ScreenshotToolPayload_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<NoArgs>> get() = ScreenshotToolPayload.serializer()

  override fun createHandler(context: ToolContext, args: NoArgs): ToolHandler =
    object : DeviceToolHandler(context) {
      // A var, so that handle can swap in the payload holding the image; it starts with no
      // screenshot.
      override var payload = ScreenshotToolPayload()

      override suspend fun handle(): Response = onTheRunningDevice(context.project) { session, device ->
        val image = context.blobFactory.createBlob(session.deviceServices.shellAsBytes(device, "screencap -p"), "image/png").getOrThrow()
        payload = ScreenshotToolPayload(image)
        // The blob is attached to the response, so the model receives the image itself and not
        // only the text.
        Response.success("Screenshot of ${device.serialNumber}.", listOf(image))
      }
    }
}

/** The screenshot card's actions: it reads the call's [step] and opens the captured image. */
interface ScreenshotPayloadController : PayloadController {
  /**
   * The tool call step the card shows.
   */
  val step: ToolCallStep

  fun openScreenshot()
}

class ScreenshotPayloadControllerImpl(private val project: Project, override val step: ToolCallStep, private val payload: ScreenshotToolPayload) :
  ScreenshotPayloadController {
  /** Shows the image in a dialog of its own, closed by its Close button. */
  override fun openScreenshot() {
    // With no screenshot yet, there is nothing to open.
    val image = payload.screenshot ?: return
    // Dialogs are built on the Swing event thread, so the creation is posted there and this call
    // returns at once.
    SwingUtilities.invokeLater {
      object : DialogWrapper(project) {
        init {
          title = "Screenshot"
          setOKButtonText("Close")
          // DialogWrapper needs init() once the title and button text are set, so that it can
          // build its window from them.
          init()
        }

        /**
         * ImageIcon decodes the blob's bytes, and the label shows the picture at its own size.
         */
        override fun createCenterPanel() = JLabel(ImageIcon(image.data))

        /**
         * Only the OK action, relabeled Close, so the dialog has no Cancel button.
         */
        override fun createActions() = arrayOf(okAction)
      }.show()
    }
  }
}
