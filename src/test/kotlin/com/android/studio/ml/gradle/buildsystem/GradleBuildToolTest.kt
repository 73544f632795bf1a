/*
 * Tests the gradle_build agent tool and its helpers: running the project's own wrapper, turning
 * compiler output into messages for the model, and parsing Gradle command lines. The main test
 * builds a project whose gradlew shell script echoes its environment and arguments and fails only
 * for :lib:test. It then calls the tool through ToolTestHost in CLI, ASSEMBLE and TEST modes. The
 * other tests call the settings extension, formatErrorForLlm, parseMessage and GradleCliParser
 * directly.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.studio.ml.bot.agents.tools.build.Status
import com.android.studio.ml.buildsystem.BuildEvent
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.mock.MockProject
import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.jetbrains.plugins.gradle.service.execution.GradleExecutionContext
import org.jetbrains.plugins.gradle.settings.GradleExecutionSettings

class GradleBuildToolTest {
  /** A `:lib` project whose wrapper prints its environment and arguments, and fails `:lib:test` with a compiler error. */
  private fun ToolTestHost.libWithWrapper(): File {
    file("settings.gradle", "include ':lib'\n")
    file("lib/build.gradle", "plugins { id 'org.jetbrains.kotlin.jvm' }\n")
    val source = file("lib/src/test/kotlin/BTest.kt", "class BTest\n")
    file("gradlew", "#!/bin/sh\necho \"agent=\$ANDROID_STUDIO_AGENT args=\$*\"\n" +
      "case \"\$1\" in :lib:test) echo \"e: file://${source.path}:3:5 Unresolved reference 'x'.\"; exit 1;; esac\necho BUILD SUCCESSFUL\n").setExecutable(true)
    return source
  }

  @Test
  fun `gradle_build runs the project's wrapper and gives the compiler's errors with their places`() =
    ToolTestHost().use { host ->
      val source = host.libWithWrapper()
      // In CLI mode the command line is passed through as written, and the payload's resolved line
      // matches it exactly.
      val step = host.call("gradle_build", mapOf("operation" to "CLI", "commandLine" to ":lib:test --stacktrace"))
      assertEquals(ToolExecutionStatus.BUILD_FINISHED_WITH_ERRORS, step.response.executionStatus)
      assertEquals("Build finished with errors:\nIn ${source.path}, at line 3: ERROR: Unresolved reference 'x'.", step.response.message)
      val payload = step.payload as SmartGradleBuildTool.Payload
      assertEquals(Status.FinishedWithErrors, payload.status)
      assertEquals(":lib:test --stacktrace", payload.resolvedGradleCommandLine)
      // The tool appends -Pandroid.studio.agent=true after the caller's arguments and sets
      // ANDROID_STUDIO_AGENT to 1, as the echoed first console line shows.
      assertEquals("agent=1 args=:lib:test --stacktrace -Pandroid.studio.agent=true", payload.consoleState.first())
      // ASSEMBLE given a file under src/test resolves to :lib:testClasses. The wrapper then
      // succeeds, because it fails only :lib:test.
      val assemble = host.call("gradle_build", mapOf("operation" to "ASSEMBLE", "path" to source.path))
      assertEquals(ToolExecutionStatus.BUILD_FINISHED_SUCCESSFULLY, assemble.response.executionStatus, assemble.response.message)
      assertEquals(":lib:testClasses", (assemble.payload as SmartGradleBuildTool.Payload).resolvedGradleCommandLine)
      // An artifact path that the project model does not contain gives
      // GRADLE_ERR_ARTIFACT_NOT_FOUND.
      assertEquals(ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND,
        host.call("gradle_build", mapOf("operation" to "TEST", "artifact" to ":lib:nope")).response.executionStatus)
    }

  @Test
  fun `only an agent's build is marked for Gradle`() {
    val settings = GradleExecutionSettings()
    // A build configured through the extension with no agent involved gets no extra arguments or
    // environment.
    StudioBotGradleExecutionHelperExtension().configureSettings(settings, GradleExecutionContext(MockProject(null, {}), Path.of(".")))
    assertEquals(emptyList(), settings.arguments)
    assertEquals(emptyMap(), settings.env)
  }

  @Test
  fun `errors are told with their file and lines, or with their details alone`() {
    val file = File("/p/A.kt")
    assertEquals("In /p/A.kt, at lines 2-4: ERROR: bad", formatErrorForLlm(BuildEvent.Message(BuildEvent.Severity.ERROR, "bad", filePosition = BuildEvent.FilePosition(file, 2, 4))))
    assertEquals("WARNING: old", formatErrorForLlm(BuildEvent.Message(BuildEvent.Severity.WARNING, "old")))
    // When details are present, they replace both the text and the file position: ERROR: followed
    // by a newline and the details.
    assertEquals("ERROR:\nstack", formatErrorForLlm(BuildEvent.Message(BuildEvent.Severity.ERROR, "bad", "stack", BuildEvent.FilePosition(file, 2, 2))))
    // A javac-style path:line: error: line yields a position whose start and end line are both 7.
    assertEquals(BuildEvent.FilePosition(File("/p/B.java"), 7, 7), GradleTaskExecutorImpl.parseMessage("/p/B.java:7: error: ';' expected")?.filePosition)
  }

  @Test
  fun `a command line loses its leading wrapper and keeps option values with their options`() {
    // The leading ./gradlew is dropped, and each option value, such as the quoted test filter or
    // lint, stays right after its option, with the quotes removed.
    val args = GradleCliParser().parse("./gradlew :app:test --tests 'com.example.ATest' -x lint --stacktrace")
    assertEquals(listOf(":app:test"), args.tasks)
    assertEquals(listOf("--tests", "com.example.ATest", "-x", "lint", "--stacktrace"), args.options)
  }
}
