/*
 * End-to-end tests of the wizard's "Create with AI" and "Import and Convert" entries. details
 * renders an entry's details composable offscreen and polls its semantics for text. press shows
 * the wizard's dialog and triggers a button through the accessibility tree. finish sets the
 * location, presses Finish and waits for the opened project's conversation to get a model answer.
 * Each test starts a ModelTestHost and, in finally, disposes the opened project and closes the
 * host even when an assertion fails.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.use
import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.npa.import_.IosSourceMigrationProfile
import com.android.studio.ml.waitFor
import com.android.tools.idea.npw.NewProjectWizard
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationListener
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ChatInteractionServiceImpl
import com.google.studiobot.ui.querybox.attachments.ImageFileAttachment
import com.intellij.ide.util.PropertiesComponent
import com.intellij.idea.StandinHost
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Window
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.accessibility.AccessibleContext
import javax.imageio.ImageIO
import javax.swing.JDialog
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.jetbrains.jewel.foundation.theme.JewelTheme

class NewProjectWizardEntriesTest {
  /**
   * Flattens a semantics tree depth-first, each node before its children.
   */
  private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

  /** The texts the entry's details show once [expected] is among them (or after 10 s). */
  private fun details(entry: ChooseAndroidProjectEntry, expected: String): List<String> =
    ImageComposeScene(1000, 1400).use { scene ->
      scene.setContent { JewelTheme { entry.AndroidProjectEntryDetails() } }
      // The deadline is 10,000 ms with a 50 ms sleep per round, so at most about 200 renders. The
      // do-while renders at least once, so texts is always assigned.
      val deadline = System.currentTimeMillis() + 10_000
      var texts: List<String>
      do {
        Thread.sleep(50)
        scene.render()
        // Both Text and ContentDescription are gathered, so icon-only controls such as "Remove
        // image" can be matched.
        texts = scene.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
          .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
      } while (texts.none { expected in it } && System.currentTimeMillis() < deadline)
      // Returns the last texts even if expected never appeared, so the caller's assertion fails
      // with what was actually shown.
      texts
    }

  /**
   * Depth-first search by accessible name that returns the first match in child order, or null.
   */
  private fun AccessibleContext.find(name: String): AccessibleContext? =
    if (accessibleName == name) this else (0 until accessibleChildrenCount).firstNotNullOfOrNull { getAccessibleChild(it)?.accessibleContext?.find(name) }

  /** Shows [wizard]'s dialog, presses its [button] and waits until the dialog is closed. */
  private fun press(wizard: NewProjectWizard, button: String) {
    // show is posted to the event thread rather than called here, so this thread stays free to
    // look for the dialog and press the button.
    SwingUtilities.invokeLater(wizard::show)
    // The dialog is recognised only by its "New Project" title and being on screen.
    fun shown() = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing && it.title == "New Project" }
    waitFor("the dialog") { shown() != null }
    val dialog = shown()!!
    fun action() = dialog.accessibleContext.find(button)?.accessibleAction
    // Accessibility lookups run on the event thread through invokeAndWait, and the result is
    // carried out in a local variable.
    waitFor("its $button button") { var found = false; SwingUtilities.invokeAndWait { found = action() != null }; found }
    // Action 0 is the button's press.
    SwingUtilities.invokeAndWait { action()!!.doAccessibleAction(0) }
    // A disposed dialog is no longer displayable, so this waits for the button's effect to finish.
    waitFor("the dialog to close") { !dialog.isDisplayable }
  }

  /** Finishes [wizard] into [dir] with its dialog's Finish: the opened project, its conversation's agent and first query, once the model answered. */
  private fun finish(wizard: NewProjectWizard, dir: File): Triple<Project, String, UserQueryStep> {
    // The location must be set before Finish, because the project is created there.
    wizard.location.setTextAndPlaceCursorAtEnd(dir.path)
    press(wizard, "Finish")
    // The project Finish opened is taken from the standin host.
    val project = StandinHost.current!!.project
    val service = ChatInteractionService.getInstance(project) as ChatInteractionServiceImpl
    waitFor("the conversation") { service.toolWindowConversationId.value != null }
    val conversation = ConversationManager.getInstance(project).getConversation(service.toolWindowConversationId.value!!)!!
    // The first step must be the user's query, so the cast below holds only after the model has
    // answered it.
    waitFor("the answer") { conversation.state.value.trajectory.steps.lastOrNull() is ModelResponseStep }
    // The agent name is empty when the configuration has no agentToolInfo.
    return Triple(project, conversation.agentConfiguration.agentToolInfo?.name.orEmpty(), conversation.state.value.trajectory.steps.first() as UserQueryStep)
  }

  @Test
  fun `Create with AI asks to sign in without models, and with them takes a prompt, chips and images, and Finish starts the new-project agent`() {
    val test = ModelTestHost()
    try {
      // Checks on a separate wizard that Cancel closes the dialog, before the one under test is
      // used.
      press(NewProjectWizard("AiProjectEntry"), "Cancel")
      val wizard = NewProjectWizard("AiProjectEntry")
      val entry = wizard.selected as AiProjectEntry
      // With no model provider set up, the details ask for a sign-in.
      assertTrue("Sign in to create with AI" in details(entry, "Sign in to create with AI"))

      test.saveLocalProvider(enabled = setOf("alpha"))
      // Waits until the provider enabled with "alpha" has supplied one model.
      test.awaitModels(1)
      // An 8 by 8 RGB PNG in a temp folder is the attached image that the query later carries as a
      // blob.
      val image = File(Files.createTempDirectory("images").toFile(), "sketch.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
      entry.uiModel.imageAttachments.add(ImageFileAttachment(image, image.path))
      // Waiting for "Habit tracker" means the with-models details are up; "Remove image" shows the
      // attachment.
      val shown = details(entry, "Habit tracker")
      assertTrue(listOf("Create with AI", "Habit tracker", "Remove image").all { it in shown }, shown.toString())
      waitFor("the picked model") { entry.uiModel.selectedModel != null }

      // A blank prompt of spaces must not allow the next page, while any real text must.
      entry.uiModel.textFieldState.setTextAndPlaceCursorAtEnd("   ")
      assertFalse(wizard.canGoForward)
      entry.uiModel.textFieldState.setTextAndPlaceCursorAtEnd("A habit tracker")
      assertTrue(wizard.canGoForward)
      // Moves to the page holding name and package.
      wizard.next()
      wizard.name.setTextAndPlaceCursorAtEnd("Habits")
      wizard.packageName.setTextAndPlaceCursorAtEnd("com.example.habits")
      // The "Habits" folder is only named here; Finish creates the project in it.
      val dir = Files.createTempDirectory("new").toFile().resolve("Habits")
      val (project, agent, query) = finish(wizard, dir)
      // The conversation runs the new_project agent, and its first query is exactly the prompt
      // text.
      assertEquals("new_project" to "A habit tracker", agent to query.query)
      assertEquals(1, query.blobs.size)
      // The generated MainActivity sits under the package path com/example/habits.
      assertTrue(File(dir, "app/src/main/java/com/example/habits/MainActivity.kt").isFile)
      assertEquals(dir.path, project.basePath)
    } finally {
      StandinHost.current?.dispose()
      test.close()
    }
  }

  @Test
  fun `Import and Convert detects an iOS folder, refuses an empty one, and Finish ports it in an import_project conversation`() {
    val test = ModelTestHost()
    try {
      test.saveLocalProvider(enabled = setOf("alpha"))
      test.awaitModels(1)
      val wizard = NewProjectWizard("ImportProjectEntry")
      val entry = wizard.selected as ImportProjectEntry
      // The VFS refresh makes the freshly created temp folder visible to the wizard.
      val empty = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(Files.createTempDirectory("empty").toFile())!!
      runBlocking { entry.uiModel.onFolderSelected(empty) }
      // An empty folder is refused with a message listing the accepted project kinds.
      assertTrue("Selected folder is empty. Please select a valid iOS, React Native, or Flutter project." in details(entry, "Selected folder is empty."))

      val source = Files.createTempDirectory("source").toFile()
      // One pbxproj with a bundle identifier is enough to detect iOS; it also supplies the package
      // checked below.
      File(source, "MyApp.xcodeproj/project.pbxproj").apply { parentFile.mkdirs() }.writeText("buildSettings = {\n  PRODUCT_BUNDLE_IDENTIFIER = com.acme.myapp;\n};\n")
      runBlocking { entry.uiModel.onFolderSelected(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(source)!!) }
      assertTrue("Detected project type: iOS" in details(entry, "Detected project type: iOS"))
      // Going forward needs both a picked model and an accepted source.
      waitFor("the picked model") { wizard.canGoForward }

      entry.uiModel.interactivityMode = InteractivityMode.GUIDED
      entry.uiModel.customInstructionsState.setTextAndPlaceCursorAtEnd("Keep the tab bar.")
      val skills = Files.createTempDirectory("skills").toFile()
      // The skill is a SKILL.md whose front matter gives its name and description.
      val skill = File(skills, "swiftui-mapping/SKILL.md").apply { parentFile.mkdirs() }.apply { writeText("---\nname: swiftui-mapping\ndescription: Maps SwiftUI views\n---\n") }
      entry.uiModel.userSkillDirectories.add(UserSkillAttachment(skills, listOf(skill.parentFile)))
      wizard.next()
      // The package comes from PRODUCT_BUNDLE_IDENTIFIER and the name from the MyApp.xcodeproj
      // folder.
      assertEquals("com.acme.myapp", wizard.packageName.text.toString())
      assertEquals("MyApp", wizard.name.text.toString())
      val prompt = wizard.model.prompt.get()
      // The prompt starts with the pacing and carries the guided-mode text. It ends with the
      // JOURNEYS validation strategy and its description, then the user's own instructions.
      assertTrue(prompt.startsWith("Migration Pacing: Guided\n"), prompt)
      assertTrue(prompt.contains("This is a GUIDED migration") && prompt.contains("map a specific iOS concept"), prompt)
      assertTrue(prompt.endsWith("\n\nValidation Strategy: Journeys\n${ValidationStrategy.JOURNEYS.uiDescription}\n\nAdditional User Instructions:\nKeep the tab bar."), prompt)

      val dir = Files.createTempDirectory("ported").toFile().resolve("MyApp")
      val (project, agent, query) = finish(wizard, dir)
      // The source is copied into the new project under .migration/import/source, and the query
      // names that path.
      assertEquals("import_project" to "Port iOS project from .migration/import/source to Android", agent to query.query)
      assertTrue(File(dir, ".migration/import/source/MyApp.xcodeproj/project.pbxproj").isFile)
      assertTrue(File(dir, "app/build.gradle.kts").readText().contains("namespace = \"com.acme.myapp\""))
      // The project records its source type as IOS.
      assertEquals("IOS", PropertiesComponent.getInstance(project).getValue("GEMINI_MIGRATION_SOURCE_PROJECT_TYPE"))
      assertEquals(IosSourceMigrationProfile, entry.uiModel.sourceProfile)
      // The attached skill is one of the project's skills, listed to the import's coder.
      val service = ChatInteractionService.getInstance(project) as ChatInteractionServiceImpl
      val conversation = ConversationManager.getInstance(project).getConversation(service.toolWindowConversationId.value!!)!!
      // The listener is added after Finish, so it captures only the system prompts of requests
      // made for the query below.
      val prompts = mutableListOf<String>()
      conversation.addListener(object : ConversationListener {
        override fun onEvent(event: ConversationEvent) {
          if (event is ConversationEvent.ModelRequestStarted) prompts += event.request.systemPrompt
        }
      })
      // The query asks the model to call coder_agent with a task, which makes that sub-agent send
      // its own request.
      runBlocking { conversation.submitUserQuery("call coder_agent {\"task\": \"Port the tab bar\"}", emptyList(), emptyList()) }
      assertTrue(prompts.any { "<skills>" in it && "<name>swiftui-mapping</name>" in it }, prompts.joinToString("\n\n"))
    } finally {
      StandinHost.current?.dispose()
      test.close()
    }
  }
}
