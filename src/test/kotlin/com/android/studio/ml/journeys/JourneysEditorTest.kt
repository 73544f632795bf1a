/*
 * Tests the journey file editor and the agent runs it starts. Journey files are XML with a name, a
 * description and a list of actions. openEditor finds the file editor provider that accepts a file
 * and creates the editor on the event thread. The editor's model holds text states that the
 * Compose JourneyEditor renders and that the editor writes back to the file. The second test
 * listens on the project message bus for run and notification events. The third builds
 * JourneyAgentExecutorImpl with a recording chat service, a three-device target and a temporary
 * results folder.
 */
package com.android.studio.ml.journeys

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.use
import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.waitFor
import com.android.studio.ml.ablue.JourneyAgentExecutorImpl
import com.android.studio.ml.journeys.view.SimpleKeyMap
import com.android.studio.ml.journeys.view.compose.EditorSchemeStylesResolver
import com.android.studio.ml.journeys.view.compose.JourneyEditor
import com.android.studio.ml.journeys.view.compose.JourneyEditorStyling
import com.android.tools.idea.run.AndroidDevice
import com.android.tools.idea.run.editor.DeployTarget
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.ui.api.ChatInToolWindowResult
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ChatInteractionServiceImpl
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.jetbrains.jewel.foundation.theme.JewelTheme

class JourneysEditorTest {
  /**
   * A two-action journey with the name Login and the description Signs in.
   */
  private val journey =
    "<journey>\n  <name>Login</name>\n  <description>Signs in</description>\n  <actions>\n    <action>Tap on Sign in</action>\n    <action>Verify that Home shows</action>\n  </actions>\n</journey>\n"

  private fun ModelTestHost.journeyFile(name: String, text: String): VirtualFile {
    // The file is written straight to disk and then looked up through the local file system, which
    // gives the editor a VirtualFile.
    val file = File(host.projectDir.toFile(), name).apply { writeText(text) }
    return LocalFileSystem.getInstance().findFileByIoFile(file)!!
  }

  private fun ModelTestHost.openEditor(file: VirtualFile): JourneysFileEditor {
    // The first provider that accepts the file is used, and the test then asserts that it created
    // a JourneysFileEditor.
    val provider = FileEditorProvider.EP_FILE_EDITOR_PROVIDER.extensionList.first { it.accept(host.project, file) }
    lateinit var editor: JourneysFileEditor
    // Editors are created on the event thread, and lateinit carries the result out of the lambda.
    SwingUtilities.invokeAndWait { editor = assertIs<JourneysFileEditor>(provider.createEditor(host.project, file)) }
    return editor
  }

  @Test
  fun `a journey file opens in the journeys editor, shows its actions and saves edits, an empty one is initialized`() =
    ModelTestHost().use { test ->
      assertEquals("Login", test.openEditor(test.journeyFile("flow.xml", journey)).model.nameState.text.toString())
      val file = test.journeyFile("login.journey.xml", journey)
      val editor = test.openEditor(file)
      val model = editor.model
      assertEquals("Login", model.nameState.text.toString())
      assertEquals("Signs in", model.descriptionState.text.toString())
      assertEquals(listOf("Tap on Sign in", "Verify that Home shows"), model.actionValueList.map { it.textState.text.toString() })
      // Rendering once into an offscreen 800 by 600 scene checks that the model composes without
      // failing.
      ImageComposeScene(800, 600).use { scene ->
        scene.setContent { JewelTheme { JourneyEditor(model = model, listener = editor, simpleKeymap = SimpleKeyMap(), journeyEditorStyling = JourneyEditorStyling(EditorSchemeStylesResolver)) } }
        scene.render()
      }

      // The rename is written to the file at once. The new action is inserted at index 1 and saved
      // with actionsUpdatedWriteToFile.
      editor.nameTextUpdatedWriteToFile("Log in")
      model.actionValueList.add(1, model.newAction("Type the password"))
      editor.actionsUpdatedWriteToFile()
      // Parsing the file read back from disk shows the edits were saved, with the new action
      // between the two old ones.
      val saved = JourneyUtils.parse(File(file.path).readText())!!
      assertEquals("Log in", saved.name)
      assertEquals(listOf("Tap on Sign in", "Type the password", "Verify that Home shows"), saved.actions)

      val empty = test.openEditor(test.journeyFile("new.journey.xml", "")).model
      // An empty file is flagged as empty rather than failing to parse.
      assertTrue(empty.isEmptyFile.value)
      val emptyEditor = test.openEditor(test.journeyFile("other.journey.xml", ""))
      // initializeJourney names the journey after the file, other for other.journey.xml. It clears
      // the empty flag and writes XML that starts with a journey tag.
      emptyEditor.initializeJourney()
      assertEquals("other", emptyEditor.model.nameState.text.toString())
      assertEquals(false, emptyEditor.model.isEmptyFile.value)
      assertEquals("<journey>", File(test.host.projectDir.toFile(), "other.journey.xml").readLines().first())
    }

  @Test
  fun `the agent button asks a new conversation to run the journey on the selected device, busy until it ends, with no model it notifies`() =
    ModelTestHost().use { test ->
      val file = test.journeyFile("login.journey.xml", journey)
      val events = mutableListOf<String>()
      // Both connections are tied to the host's disposable, so they close together with the host.
      test.host.project.messageBus.connect(test.host.disposable).subscribe(
        JOURNEY_EXECUTION_TOPIC,
        object : JourneyExecutionListener {
          override fun journeyStarted(file: VirtualFile) { events += "started ${file.name}" }

          override fun journeyFinished(file: VirtualFile, error: Throwable?) { events += "finished ${file.name}" }
        },
      )
      val notifications = mutableListOf<Notification>()
      test.host.project.messageBus.connect(test.host.disposable).subscribe(Notifications.TOPIC, Notifications { notifications += it })
      val editor = test.openEditor(file)
      // This run happens before any model is configured, so it only raises the No model available
      // notification.
      SwingUtilities.invokeAndWait { editor.runOnDeviceWithAgent() }
      waitFor("the notification") { notifications.isNotEmpty() }
      assertEquals("No model available", notifications.single().title)

      // Enabling the local provider and waiting for its one model lets the second run proceed.
      test.saveLocalProvider(enabled = setOf("alpha"))
      test.awaitModels(1)
      SwingUtilities.invokeAndWait { editor.runOnDeviceWithAgent() }
      // The cooldown flag is already set when runOnDeviceWithAgent returns, before the run ends.
      assertTrue(editor.model.isAgentRunInCooldown.value)
      // The run publishes started and then finished for the file on the execution topic.
      waitFor("the run's end") { events.size == 2 }
      assertEquals(listOf("started login.journey.xml", "finished login.journey.xml"), events)
      waitFor("the button") { !editor.model.isAgentRunning.value }
      val service = ChatInteractionService.getInstance(test.host.project) as ChatInteractionServiceImpl
      val conversation = ConversationManager.getInstance(test.host.project).getConversation(service.toolWindowConversationId.value!!)!!
      val query = (conversation.state.value.trajectory.steps.first() as UserQueryStep).query
      // The query names the selected device emulator-5554 and lists the file's path as a bullet.
      assertTrue(query.startsWith("Run the following journey files on the device `emulator-5554`:\n- `${file.path}`\n"), query)
    }

  @Test
  fun `the executor's queries name every device and ask for one report each, no actions or files send none`() =
    ModelTestHost().use { test ->
      val queries = mutableListOf<String>()
      // Delegates everything to the project's chat service except submitting a query, which
      // records the text and reports success with conversation c.
      val chat =
        object : ChatInteractionService by ChatInteractionService.getInstance(test.host.project) {
          override suspend fun submitQueryInToolWindow(
            queryText: String,
            blobs: List<com.google.studiobot.ui.api.InMemoryBlob>,
            fileReferences: List<java.nio.file.Path>,
            target: com.google.studiobot.ui.api.ConversationTarget,
          ): ChatInToolWindowResult = ChatInToolWindowResult.Success("c").also { queries += queryText }
        }
      val target =
        object : DeployTarget {
          // The blank device name does not appear in the query, which lists only pixel and tablet.
          override fun getAndroidDevices(project: Project) = listOf(AndroidDevice("pixel"), AndroidDevice(" "), AndroidDevice("tablet"))
        }
      val root = Files.createTempDirectory("results")
      val executor = JourneyAgentExecutorImpl(Dispatchers.Default, { chat }, deployTargetProvider = { target }, tempDirectoryProvider = { root })
      // The scope shares runBlocking's job, so work launched in it completes before the queries
      // are checked.
      runBlocking {
        val scope = CoroutineScope(coroutineContext)
        // Empty action and file lists send no query, so the single query comes from the third
        // call.
        executor.executeActions(test.host.project, scope, emptyList())
        executor.executeFiles(test.host.project, scope, emptyList())
        executor.executeActions(test.host.project, scope, listOf("Tap on Sign in"))
      }
      val query = queries.single()
      assertTrue(query.startsWith("Execute the following Journey actions on the currently running app on the devices `pixel`, `tablet`:\n- Tap on Sign in\n"), query)
      // Ad-hoc actions get a results folder named ad-hoc under the temporary root, and the query
      // names it.
      assertTrue("one sub-agent per device" in query && "include each report" in query && root.resolve("ad-hoc").toString() in query, query)
    }
}
