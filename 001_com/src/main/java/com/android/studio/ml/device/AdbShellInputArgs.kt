/*
 * Carries the arguments for one UI input event sent to a device: the event type and its arguments,
 * an optional input source and display, and the status texts shown to the user while the input
 * runs and after it is done.
 */
package com.android.studio.ml.device

import com.google.studiobot.agentsdk.tools.ToolArgument
import kotlinx.serialization.Serializable

/**
 * Only command, args and both display texts must be given; an omitted displayId stays
 * Int.MIN_VALUE, not the -1 or 0 its description names.
 */
@Serializable
data class AdbShellInputArgs(
  @ToolArgument(description = "source of the input") val source: Source = Source.usedefault,
  @ToolArgument(description = "DISPLAY_ID (Default: -1 for key event, 0 for motion event if not specified.)") val displayId: Int = Int.MIN_VALUE,
  @ToolArgument(description = "UI input event type to send to the device screen") val command: Command,
  @ToolArgument(description = "Arguments for the UI input event (e.g. x/y coordinates, key code, or literal text to type into a focused UI field; never shell commands)") val args: List<String>,
  @ToolArgument(description = "Short display text for the user, e.g. \"Pressing the Submit button at the bottom of the screen\"") val displayText: String,
  @ToolArgument(description = "Short display text for the user after the input is done, e.g. \"Pressed the Submit button at the bottom of the screen\"") val displayTextPastTense: String,
)
