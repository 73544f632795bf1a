/*
 * Checks the permission rules for tool calls made through ToolTestHost: which calls run without
 * asking, which ask once per distinct request, and how the permission mode and granted permissions
 * change that. The second test calls PermissionChecker directly to see the decision for a
 * FilePermissionRequest and the permissions it needs, given the file's operation, location and
 * type.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PermissionsTest {
  @Test
  fun `a call is asked unless the mode, a grant or an earlier approval of the same request allows it`() {
    // This host uses the default agent, so its decisions come from the current mode and from
    // earlier approvals.
    ToolTestHost().use { host ->
      val file = host.file("a.txt", "a")
      host.call("read_file", mapOf("absolutePath" to "a.txt"))
      assertTrue(host.asked.isEmpty(), "project files are read without asking under agent supervision")
      host.call("write_file", mapOf("absolutePath" to "a.txt", "content" to "b"))
      host.call("write_file", mapOf("absolutePath" to "a.txt", "content" to "c"))
      // The second write to a.txt differs only in content, so it counts as the same,
      // already-approved request. The final text c shows both writes ran.
      assertEquals(1, host.asked.size, "the same file is not asked twice")
      host.call("write_file", mapOf("absolutePath" to "b.txt", "content" to "b"))
      assertEquals(2, host.asked.size)
      // The mode is a shared settings flow. Under STRICT, even a project read asks.
      PermissionModeSettings.getInstance().modeFlow.value = PermissionMode.STRICT
      host.call("read_file", mapOf("absolutePath" to "a.txt"))
      assertEquals(3, host.asked.size)
      // FULL_YOLO runs a shell command without asking, so the count stays at 3.
      PermissionModeSettings.getInstance().modeFlow.value = PermissionMode.FULL_YOLO
      host.call("run_shell_command", mapOf("command" to "true"))
      assertEquals(3, host.asked.size)
      assertEquals("c", file.readText())
    }
    val granted = listOf(SharedPermissions.WRITE_PROJECT_FILE_PERMISSION, SharedPermissions.ACCESS_GIT_IGNORED_FILES_PERMISSION)
    ToolTestHost(AgentConfigurations.customAgent(toolSetIds = ToolSetId.defaultAgentToolList, permissions = granted)).use { host ->
      host.file(".gitignore", "out.txt\n")
      // out.txt is listed in .gitignore, so this write draws on both granted permissions and must
      // run without asking.
      val step = host.call("write_file", mapOf("absolutePath" to "out.txt", "content" to "x"))
      assertEquals(StepStatus.DONE, step.status)
      assertTrue(host.asked.isEmpty(), "a granted permission is not asked")
      // Denied is the answer given if the host asks. The rejection shows that a .sh file needs a
      // permission outside the grant list.
      val script = host.call("write_file", mapOf("absolutePath" to "run.sh", "content" to "echo"), answer = PermissionDecision.Denied())
      assertEquals(ToolExecutionStatus.ERR_USER_REJECTED_PROPOSAL, script.response.executionStatus, "scripts need their own permission")
    }
  }

  @Test
  fun `requests need the permission of their operation, place and kind of file`() =
    ToolTestHost().use { host ->
      val checker = PermissionChecker(host.project).withGranted(listOf(SharedPermissions.READ_PROJECT_FILE_PERMISSION))
      fun request(path: String, operation: FilePermission.Operation): FilePermissionRequest {
        // Relative paths become files in the project through host.file. Absolute paths are used as
        // they stand.
        val file = java.io.File(path).let { if (it.isAbsolute) it else host.file(path) }
        return FilePermissionRequest(PermissionChecker.Context(host.project, checker), file.path, file, operation, FilePermission.FileType.getFileType(file, operation), null)
      }
      assertTrue(checker.getDecision(PermissionChecker.Context(host.project, checker), request("src/A.kt", FilePermission.Operation.READ)) is PermissionDecision.Approved)
      // A read outside the project is not covered by the project-read grant, so the decision is
      // Ask.
      assertEquals(PermissionDecision.Ask, checker.getDecision(PermissionChecker.Context(host.project, checker), request("/etc/hosts", FilePermission.Operation.READ)))
      // A build script counts as an executable project file when written.
      assertEquals(listOf(SharedPermissions.WRITE_EXECUTABLE_PROJECT_FILE_PERMISSION), request("build.gradle.kts", FilePermission.Operation.WRITE).permissions)
      assertEquals(emptyList(), request("/tmp/outside.txt", FilePermission.Operation.DELETE).permissions)
    }
}
