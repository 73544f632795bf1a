/*
 * Runs read_file and read_file_outline through ToolTestHost on files written under the project
 * root, checking the final answer, the returned message and the execution status for a missing
 * file.
 */
package com.google.aiplugin.agents.tools.read

import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ReadToolsTest {
  @Test
  fun `read_file gives the model the file's text, or a range of its lines`() =
    ToolTestHost().use { host ->
      host.file("README.md", "# Demo\nThe demo project.\nLine three.\n")
      val step = host.call("read_file", mapOf("absolutePath" to "README.md"))
      assertEquals(StepStatus.DONE, step.status)
      // The final answer echoes the tool result after "read_file returned: ", so the whole text
      // reaches the model unchanged.
      assertEquals("read_file returned: # Demo\nThe demo project.\nLine three.\n", host.answer)
      assertEquals("Lines 2-2 of 4:\nThe demo project.", host.call("read_file", mapOf("absolutePath" to "README.md", "startLine" to 2, "endLine" to 2)).response.message)
      assertEquals(ToolExecutionStatus.ERR_FILE_NOT_FOUND, host.call("read_file", mapOf("absolutePath" to "missing.md")).response.executionStatus)
    }

  @Test
  fun `read_file_outline lists the declarations of Java and Kotlin files`() =
    ToolTestHost().use { host ->
      host.file("src/com/example/Greeter.kt", "package com.example\n\n/** Greets. */\nclass Greeter(val name: String) {\n  fun greet(): String {\n    return \"Hi \$name\"\n  }\n}\n")
      host.file("src/com/example/Util.java", "package com.example;\n\npublic class Util {\n  static int twice(int x) {\n    return 2 * x;\n  }\n}\n")
      val kotlin = host.call("read_file_outline", mapOf("absolutePath" to "src/com/example/Greeter.kt")).response.message
      assertEquals("class Greeter(val name: String) (lines 3-8)\n  fun greet(): String (lines 5-7)", kotlin)
      val java = host.call("read_file_outline", mapOf("absolutePath" to "src/com/example/Util.java")).response.message
      assertTrue(java!!.contains("public class Util (lines 3-7)") && java.contains("  static int twice(int x) (lines 4-6)"), java)
    }
}
