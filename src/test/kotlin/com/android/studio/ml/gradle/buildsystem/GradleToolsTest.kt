/*
 * Tests the Gradle project-model tools the agent calls, run through ToolTestHost on the
 * two-project build made by twoProjects. Each test calls tools by name with string arguments and
 * checks the response status and message. For most tools the message is JSON text, searched with
 * contains. Subproject paths such as :app and :lib, and artifact names such as main, test,
 * unitTest and androidTest, link the tools: one maps a file to an artifact, and others take a
 * subproject and artifact and give tasks or source folders. A build file newer than the last sync
 * makes responses begin with a warning until gradle_sync runs.
 */
package com.android.studio.ml.gradle.buildsystem

import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.prompt.ProjectStructureContextProvider
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class GradleToolsTest {
  /** A build of an Android `:app` that uses a plain JVM `:lib`. */
  private fun ToolTestHost.twoProjects() {
    file("settings.gradle.kts", "rootProject.name = \"demo\"\ninclude(\":app\", \":lib\")\n")
    // :app declares a dependency on :lib. The prompt test expects :app to be top-level and :lib
    // not.
    file("app/build.gradle.kts", "plugins { id(\"com.android.application\") }\ndependencies { implementation(project(\":lib\")) }\n")
    file("app/src/main/java/com/example/A.kt", "package com.example\nclass A\n")
    file("lib/build.gradle.kts", "plugins { kotlin(\"jvm\") }\n")
    file("lib/src/main/kotlin/com/example/B.kt", "package com.example\nclass B\n")
    // A test source lets the file-to-artifact test resolve a file to the test artifact of :lib.
    file("lib/src/test/kotlin/com/example/BTest.kt", "package com.example\nclass BTest\n")
  }

  @Test
  fun `get_gradle_project_info gives the build file, artifacts and their tasks`() =
    ToolTestHost().use { host ->
      host.twoProjects()
      // Only gradle_project_path is given here. Omitting it together with absolute_path gives the
      // error checked below.
      val info = host.call("get_gradle_project_info", mapOf("gradle_project_path" to ":app")).response
      assertEquals(ToolExecutionStatus.OK, info.executionStatus, info.message)
      val text = info.message!!
      assertTrue(text.contains("\"build_file_location\": \"${host.file("app/build.gradle.kts").path}\""), text)
      // The Android project exposes unitTest and androidTest artifacts and variant tasks such as
      // assembleDebug and testDebugUnitTest, unlike the plain test artifact of the JVM project.
      assertTrue(text.contains("\"artifact_name\": \"unitTest\"") && text.contains("\"artifact_name\": \"androidTest\""), text)
      assertTrue(text.contains("\":app:assembleDebug\"") && text.contains("\":app:testDebugUnitTest\""), text)
      // The java source folder of :app appears in the output as an absolute path.
      assertTrue(text.contains(host.file("app/src/main/java").path), text)
      assertEquals(
        "Either gradle_project_path or absolute_path must be provided",
        host.call("get_gradle_project_info", emptyMap()).response.message,
      )
    }

  @Test
  fun `a build file edited since the last sync puts the sync warning first, until gradle_sync reads it again`() =
    ToolTestHost().use { host ->
      host.twoProjects()
      val before = host.call("get_build_file_location", mapOf("subproject_path" to ":lib")).response.message
      assertEquals(host.file("lib/build.gradle.kts").path, before)
      // Setting the modification time ten seconds ahead makes the build file newer than the last
      // sync without changing its text.
      host.file("lib/build.gradle.kts").setLastModified(System.currentTimeMillis() + 10_000)
      val after = host.call("get_build_file_location", mapOf("subproject_path" to ":lib")).response.message!!
      // The warning is put before the usual message, so the path still follows after the newline.
      assertTrue(after.startsWith("Gradle Sync is needed, provided information might be incomplete or out of date.\n"), after)
      // The count of 3 is the root project plus :app and :lib.
      assertEquals("Gradle Sync finished: 3 projects", host.call("gradle_sync", emptyMap()).response.message)
      // After the sync the warning is gone, and the message is the bare path again, equal to the
      // first response.
      assertEquals(before, host.call("get_build_file_location", mapOf("subproject_path" to ":lib")).response.message)
    }

  @Test
  fun `a file maps to its artifact, whose test task and test artifacts are found`() =
    ToolTestHost().use { host ->
      host.twoProjects()
      // This tool's argument is absolutePath in camel case, unlike the snake-case arguments of the
      // other tools.
      val artifact = host.call("get_gradle_artifact_from_file", mapOf("absolutePath" to host.file("lib/src/test/kotlin/com/example/BTest.kt").path))
      val json = artifact.response.message!!
      // The file lies under src/test/kotlin, which gives artifact test with kotlin sources in
      // subproject :lib.
      assertTrue(json.contains("\"subproject_path\": \":lib\"") && json.contains("\"artifact_name\": \"test\"") && json.contains("\"sources\": \"kotlin\""), json)
      assertEquals(":lib:test", host.call("get_test_task_for_artifact", mapOf("subproject_path" to ":lib", "artifact_name" to "test")).response.message)
      val tests = host.call("get_test_artifacts_for_sub_project", mapOf("subproject_path" to ":lib")).response.message!!
      // The list of test artifacts leaves out main.
      assertTrue(tests.contains("\"artifact_name\": \"test\"") && !tests.contains("\"main\""), tests)
      val android = host.call("get_gradle_artifact_from_file", mapOf("absolutePath" to host.file("app/src/main/java/com/example/A.kt").path)).response.message!!
      // A file under src/main/java of the Android project maps to main with java sources.
      assertTrue(android.contains("\"artifact_name\": \"main\"") && android.contains("\"sources\": \"java\""), android)
    }

  @Test
  fun `the agent's prompt lists the sub-projects with their types`() =
    ToolTestHost().use { host ->
      host.twoProjects()
      // The first provider that returns a context for the project is used; providers that return
      // null are skipped.
      val context = ProjectStructureContextProvider.EP_NAME.extensionList.firstNotNullOf { it.getProjectStructureContext(host.project) }
      val structure = context.structure
      // This count excludes the root, whereas gradle_sync reported 3 projects.
      assertTrue(structure.contains("It has 2 sub-projects. These are all of them as a JSON array:"), structure)
      assertTrue(structure.contains("{\"subproject_path\": \":app\", \"subproject_type\": \"ANDROID_APP\", \"is_top_level_subproject\": \"true\"}"), structure)
      assertTrue(structure.contains("{\"subproject_path\": \":lib\", \"subproject_type\": \"NON_ANDROID\", \"is_top_level_subproject\": \"false\"}"), structure)
    }

  @Test
  fun `unknown projects and artifacts are errors that list what exists`() =
    ToolTestHost().use { host ->
      host.twoProjects()
      // An unknown subproject is a module error, whatever artifact name is given.
      val module = host.call("get_test_task_for_artifact", mapOf("subproject_path" to ":nope", "artifact_name" to "main")).response
      assertEquals(ToolExecutionStatus.GRADLE_ERR_MODULE_NOT_FOUND, module.executionStatus)
      val artifact = host.call("get_source_folders_for_artifact", mapOf("subproject_path" to ":lib", "artifact_name" to "nope")).response
      assertEquals(ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND, artifact.executionStatus)
      // The artifact error lists the subproject's existing artifacts, main and test.
      assertTrue(artifact.message!!.contains("\"artifact_name\": \"main\"") && artifact.message!!.contains("\"artifact_name\": \"test\""), artifact.message)
      val main = host.call("get_assemble_task_for_artifact", mapOf("subproject_path" to ":lib", "artifact_name" to "main")).response.message
      // The main artifact of the JVM project assembles with :lib:assemble.
      assertEquals(":lib:assemble", main)
    }
}
