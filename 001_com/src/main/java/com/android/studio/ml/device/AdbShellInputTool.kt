/*
 * Declares the adb_shell_input tool, which lets an agent send one UI input event to the selected
 * device. The tool class does no device work itself. payloadSerializer says how a call payload
 * wrapping AdbShellInputArgs is read and written. createHandler passes the context and those
 * arguments to AdbShellInputToolHandler, which carries out the call.
 */
package com.android.studio.ml.device

import com.google.studiobot.agentsdk.tools.SimplePayloadWithPermissions
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import kotlinx.serialization.KSerializer

/**
 * This text is what the model reads: it limits the tool to screen input, gives each command's
 * argument shape and default source, and asks for a screen check between inputs.
 */
@ToolDescription(
  summary = "Sends UI input events (tap, swipe, keyevent, or text typing) via `adb shell input` to the currently " +
    "selected Android device to interact with the application on the screen (never for general shell commands)",
  description = """
Only for UI input on the device screen; not for running shell or adb commands such as `pm`, `am`, `ls`, or `dumpsys`.
The `text` command types literal keystrokes into whichever UI element currently has input focus.

The commands and default sources are:
* text <string> (Default: touchscreen - enters literal text as a single unquoted string into the focused text box/input on screen)
* keyevent [--longpress|--doubletap] <key code number or name> ... (Default: keyboard)
* tap <x> <y> (Default: touchscreen)
* swipe <x1> <y1> <x2> <y2> [duration(ms)] (Default: touchscreen)
* draganddrop <x1> <y1> <x2> <y2> [duration(ms)] (Default: touchscreen)
* press (Default: trackball)
* roll <dx> <dy> (Default: trackball)
* motionevent <DOWN|UP|MOVE|CANCEL> <x> <y> (Default: touchscreen)
* keycombination <key code 1> <key code 2> ... (Default: keyboard)

Input usually changes the UI, so check the screen between consecutive inputs. Scroll about half a page at a time,
checking the screen after each scroll, until the target is visible. Tap a text field before typing into it, and clear
any prefilled text first (one character at a time). If the field needs to be submitted, send `keyevent KEYCODE_ENTER`
after the text. Before tapping an element, make sure no other element is drawn on top of it (later nodes in the UI
tree are drawn on top).
""",
)
class AdbShellInputTool : Tool<AdbShellInputArgs> {

  override val name: String = "adb_shell_input"

  // Each call gets a fresh handler built from that call's context and arguments.
  override fun createHandler(context: ToolContext, args: AdbShellInputArgs): ToolHandler = AdbShellInputToolHandler(context, args)

  // Names the payload format built by payloadSerializer below, so the two belong together.
  override val serializationId: String
    get() = "AdbShellInputTool_SimplePayloadWithPermissions_v1"

  override val payloadSerializer: KSerializer<out ToolCallPayload<AdbShellInputArgs>> get() {
    // Wraps the argument serializer in the generic SimplePayloadWithPermissions serializer; the
    // getter builds a new serializer on every access.
    return SimplePayloadWithPermissions.serializer(AdbShellInputArgs.serializer())
  }
}
