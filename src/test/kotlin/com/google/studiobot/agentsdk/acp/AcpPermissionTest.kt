/*
 * Tests how AcpPermissionMapper turns an ACP agent's permission request into the IDE's own request
 * under DefaultDialect. It also tests how AcpPermissionEvaluator picks one of the options the
 * agent offered. request builds an AcpPermissionRequest with a fixed call id and the three options
 * below, passing the tool input as a JSON object of strings. withProject runs each suspending test
 * on a fresh ModelTestHost's project and closes it afterwards.
 */
package com.google.studiobot.agentsdk.acp

import com.android.studio.ml.ModelTestHost
import com.google.studiobot.agentsdk.acp.dialect.DefaultDialect
import com.google.studiobot.agentsdk.conversations.AcpPermissionOption
import com.google.studiobot.agentsdk.conversations.AcpPermissionRequest
import com.google.studiobot.agentsdk.permissions.ExecutePermission
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.permissions.SimplePermission
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AcpPermissionTest {
  /**
   * The kinds are REJECT_ONCE, OTHER and ALLOW_ALWAYS, so "go" can be recognized as an allow only
   * by its words.
   */
  private val options =
    listOf(AcpPermissionOption("no", "Disallow", "REJECT_ONCE"), AcpPermissionOption("go", "Approve this", "OTHER"), AcpPermissionOption("always", "Always", "ALLOW_ALWAYS"))

  private fun request(kind: String, toolName: String = "tool", locations: List<String> = emptyList(), input: Map<String, String> = emptyMap()) =
    AcpPermissionRequest("call-1", toolName, kind, buildJsonObject { input.forEach { (k, v) -> put(k, v) } }, options, locations)

  private fun withProject(block: suspend (com.intellij.openapi.project.Project) -> Unit) = ModelTestHost().use { runBlocking { block(it.host.project) } }

  @Test
  fun `an edit of a relative path asks to write that file of the project`() = withProject { project ->
    val mapped = AcpPermissionMapper.mapToPermissionRequest(request("edit", locations = listOf("src/A.kt")), project, DefaultDialect)
    val file = assertIs<FilePermissionRequest>(mapped)
    assertEquals(File(project.basePath, "src/A.kt").path, File(file.path).path)
    assertEquals(FilePermission.Operation.WRITE, file.operation)
  }

  @Test
  fun `a command runs in the project's folder unless the agent names one`() = withProject { project ->
    val command = assertIs<ExecutePermission.ExecutePermissionRequest>(AcpPermissionMapper.mapToPermissionRequest(request("execute", input = mapOf("command" to "ls")), project, DefaultDialect))
    // With no cwd in the input, the working directory is the project's base path.
    assertEquals("ls" to project.basePath, command.commandLine to command.workDir?.path)
  }

  @Test
  fun `a tool of no known kind is asked for under its name, whatever its case`() = withProject { project ->
    val simple = assertIs<SimplePermission.SimplePermissionRequest>(AcpPermissionMapper.mapToPermissionRequest(request("think", toolName = "Grep"), project, DefaultDialect))
    // A kind with no mapping falls back to a simple permission keyed acp.tool. plus the lowercased
    // tool name and shown under the name as given.
    assertEquals("acp.tool.grep" to "Grep", simple.permission.key to simple.permission.name)
  }

  @Test
  fun `an allow option is found by its kind, else by its words, and never by a disallow`() {
    // The ALLOW_ALWAYS kind wins when it is offered.
    assertEquals("always", options.findAllow()?.id)
    // Without it, "Approve this" is found by its words, and "Disallow" is never taken although it
    // contains "allow".
    assertEquals("go", options.filter { it.id != "always" }.findAllow()?.id)
    assertEquals("no", options.findReject()?.id)
  }

  @Test
  fun `in full YOLO mode the allow option is chosen without asking, otherwise the user's answer picks the option`() = withProject { project ->
    val yolo = AcpPermissionEvaluator.evaluate(request("execute", input = mapOf("command" to "ls")), project, DefaultDialect, permissionMode = PermissionMode.FULL_YOLO) { _, _ -> error("Not asked") }
    assertEquals("always", yolo?.id)
    // In STRICT the callback gets the offered options and its pick, here the reject, is returned.
    val asked = AcpPermissionEvaluator.evaluate(request("execute", input = mapOf("command" to "rm x")), project, DefaultDialect, permissionMode = PermissionMode.STRICT) { _, offered -> offered.findReject() }
    assertEquals("no", asked?.id)
  }
}
