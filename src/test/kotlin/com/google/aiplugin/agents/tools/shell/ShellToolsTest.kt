/*
 * Runs run_shell_command and interact_shell through ToolTestHost; both tools answer with a JSON
 * object, which result flattens into a map of strings.
 */
package com.google.aiplugin.agents.tools.shell

import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.permissions.ExecutePermission
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ShellToolsTest {
  /**
   * Every value is read as a primitive's content, so the exit code comes back as "3"; a nested
   * object or array would make jsonPrimitive throw.
   */
  private fun result(message: String?) = Json.parseToJsonElement(message!!).jsonObject.mapValues { it.value.jsonPrimitive.content }

  @Test
  fun `run_shell_command runs the command in its folder once allowed, with its output and exit code`() =
    ToolTestHost().use { host ->
      host.file("app/marker.txt", "here")
      // One command lists the folder, writes to stderr and exits with 3, showing the working
      // directory, how output is gathered and the exit code in a single call.
      val step = host.call("run_shell_command", mapOf("command" to "ls; echo oops >&2; exit 3", "directory" to "app"))
      // single() also proves that exactly one permission was asked.
      val request = host.asked.single() as ExecutePermission.ExecutePermissionRequest
      assertEquals("ls; echo oops >&2; exit 3", request.commandLine)
      val result = result(step.response.message)
      // oops was written to stderr yet appears in stdout after ls's output, so both streams end up
      // in this field.
      assertEquals("marker.txt\noops\n", result["stdout"])
      assertEquals("3", result["exitCode"])
      // A non-zero exit code makes the result count as an error.
      assertTrue(RunShellCommandResult.isError(step.response.message))
    }

  @Test
  fun `interact_shell reads, feeds and stops a command left running in the background`() =
    ToolTestHost().use { host ->
      val started = result(host.call("run_shell_command", mapOf("command" to "echo ready; read line; echo got \$line; sleep 30", "runInBackground" to true)).response.message)
      val session = started.getValue("sessionId")
      assertEquals("running", started["status"])
      // The wait gives the script time to reach its read before any input is sent.
      host.call("interact_shell", mapOf("sessionId" to session, "action" to "wait", "waitMs" to 300))
      val fed = result(host.call("interact_shell", mapOf("sessionId" to session, "action" to "send_input", "input" to "hello\n")).response.message)
      assertTrue(fed.getValue("stdout").contains("got hello"), fed.toString())
      val killed = result(host.call("interact_shell", mapOf("sessionId" to session, "action" to "kill")).response.message)
      // kill ends the 30 second sleep, and the session reports itself killed.
      assertEquals("killed", killed["status"])
    }
}
