/*
 * Serializable payload for a tool that takes no arguments and carries an optional screenshot blob,
 * encoded through BlobSerializer. It also supplies the screenshot icon and the localized running
 * and completed labels from SmlBundle.
 */
package com.android.studio.ml.npa.tools

import com.android.studio.ml.SmlBundle
import com.google.studiobot.agentsdk.tools.NoArgs
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.datamodel.data.Blob
import com.google.studiobot.datamodel.data.BlobSerializer
import com.google.studiobot.datamodel.icons.ToolIconEnum

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

import org.jetbrains.annotations.Nls

/**
 * SerialName fixes the type name written for this payload, so it stays the same if the class is
 * renamed.
 */
@Serializable
@SerialName("EvalScreenshotToolPayload")
data class EvalScreenshotToolPayload(
  @Serializable(with = BlobSerializer::class) val screenshot: Blob? = null,
) : ToolCallPayload<NoArgs> {

  override val args = NoArgs

  override val icon: ToolIconEnum
    get() = ToolIconEnum.SCREENSHOT

  override val runningDisplayText: @Nls String
    get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.screenshot.running")

  override val completedDisplayText: @Nls String
    get() = SmlBundle.message("sml.studiobot.timeline.agent.tool.screenshot.completed")
}
