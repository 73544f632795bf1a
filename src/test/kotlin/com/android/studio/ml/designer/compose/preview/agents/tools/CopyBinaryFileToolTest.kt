/*
 * Drives the copy_binary_file tool through a host whose agent offers only that tool set. A
 * 300-byte file in the system temp folder is copied into the project. It is then copied again
 * without overwrite and with overwrite. Next, the project copy is sent to a new folder outside the
 * project, and last a missing source is tried. Each call is checked by its status or message.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CopyBinaryFileToolTest {
  @Test
  fun `copy_binary_file copies into the project, from it or the temp folder, and refuses to overwrite unless asked or to write outside`() =
    ToolTestHost(AgentConfigurations.customAgent(toolSetIds = setOf(ToolSetId.COPY_BINARY_FILE))).use { host ->
      val bytes = ByteArray(300) { it.toByte() }
      val source = Files.createTempFile("golden", ".png").toFile().apply { writeBytes(bytes) }
      val target = host.file("app/src/test/golden/card.png")
      // Returns only the tool's response, and always sends overwrite, which defaults to false.
      fun copy(from: String, to: String, overwrite: Boolean = false) =
        host.call("copy_binary_file", mapOf("sourceFilePath" to from, "targetFilePath" to to, "overwrite" to overwrite)).response
      val copied = copy(source.path, target.path)
      assertEquals(ToolExecutionStatus.OK, copied.executionStatus, copied.message)
      assertTrue(copied.message!!.contains("\"fileSizeBytes\": 300"), copied.message)
      assertContentEquals(bytes, target.readBytes())
      // A second copy without overwrite is refused, and the message says why.
      assertTrue(copy(source.path, target.path).message!!.contains("Target file already exists and overwrite is false"))
      assertEquals(ToolExecutionStatus.OK, copy(source.path, target.path, overwrite = true).executionStatus)
      val outside = Files.createTempDirectory("outside").resolve("card.png").toString()
      // The source here lies inside the project, but the target is in a fresh temp folder. The
      // boundary check on targetFilePath rejects it and echoes the full path.
      assertEquals("Security Violation: targetFilePath is outside registered project system boundaries: $outside", copy(target.path, outside).message)
      // A source that does not exist yields the ERR_FILE_NOT_FOUND status rather than a plain
      // error.
      assertEquals(ToolExecutionStatus.ERR_FILE_NOT_FOUND, copy(host.file("missing.png").path, target.path).executionStatus)
    }
}
