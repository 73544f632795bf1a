/*
 * Drives the Update Dependencies action end to end. A local Maven repository server serves version
 * lists; the test finds the action's dialog, presses its Start Update button, and waits for the
 * version catalog to be rewritten and an agent conversation to start. The system property
 * sml.mavenRepository.url points the action at the server and is cleared in a finally block. Swing
 * work runs on the event thread through invokeLater and invokeAndWait, and waitFor polls each
 * asynchronous result.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.studio.ml.waitFor
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.datamodel.tools.ToolSetId
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ChatInteractionServiceImpl
import com.intellij.idea.StandinMavenRepositoryServer
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import java.awt.Container
import java.awt.Window
import java.io.File
import java.nio.file.Files
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertTrue

class UpdateDependenciesActionTest {
  /**
   * A fresh temporary directory per test instance holds the repository files the server serves.
   */
  private val repo: File = Files.createTempDirectory("maven").toFile()

  /**
   * Writes maven-metadata.xml under the group path, with dots turned into slashes, listing the
   * versions in the order given. For example, androidx.core and core give
   * androidx/core/core/maven-metadata.xml.
   */
  private fun versions(group: String, artifact: String, vararg versions: String) =
    File(repo, "${group.replace('.', '/')}/$artifact/maven-metadata.xml").apply { parentFile.mkdirs() }
      .writeText("<metadata><versioning><versions>${versions.joinToString("") { "<version>$it</version>" }}</versions></versioning></metadata>")

  /**
   * Searches the container's component tree depth first for the first button with exactly this
   * text, or returns null.
   */
  private fun Container.button(text: String): JButton? =
    components.firstNotNullOfOrNull { if (it is JButton && it.text == text) it else (it as? Container)?.button(text) }

  @Test
  fun `Update Dependencies writes the newer versions into the version catalog and starts the upgrade agent on them`() {
    versions("androidx.core", "core", "1.12.0", "1.13.0")
    versions("androidx.core", "core-ktx", "1.12.0", "1.13.0")
    versions("com.squareup.okhttp3", "okhttp", "4.11.0", "4.12.0")
    // junit's only version, 4.13.2, is the one the catalog already uses, so its line stays
    // unchanged.
    versions("junit", "junit", "4.13.2")
    // The plugin's versions are listed under the marker artifact id.gradle.plugin, in a group
    // equal to the plugin id.
    versions("com.android.application", "com.android.application.gradle.plugin", "8.1.0", "8.5.0")
    // The catalog uses one entry of each form: a shared version reference, group and name, module,
    // a plain coordinate string, and a plugin.
    val catalog =
      """
      [versions]
      core = "1.12.0"

      [libraries]
      core = { group = "androidx.core", name = "core", version.ref = "core" }
      core-ktx = { module = "androidx.core:core-ktx", version.ref = "core" }
      okhttp = "com.squareup.okhttp3:okhttp:4.11.0"
      junit = { module = "junit:junit", version = "4.13.2" }

      [plugins]
      android-application = { id = "com.android.application", version = "8.1.0" }
      """.trimIndent()
    StandinMavenRepositoryServer(repo.toPath()).use { server ->
      System.setProperty("sml.mavenRepository.url", server.url)
      try {
        ToolTestHost().use { host ->
          val toml = host.file("gradle/libs.versions.toml", catalog)
          val action = ActionManager.getInstance().getAction("sml.UpdateDependencies")!!
          val data = mapOf(CommonDataKeys.PROJECT.name to host.project)
          // update runs before the check, so the presentation reflects the project supplied by the
          // data context.
          val e = AnActionEvent.createEvent(action, DataContext { data[it] }, "MainMenu").also(action::update)
          assertTrue(e.presentation.isEnabledAndVisible)
          // invokeLater leaves the test thread free to look for the dialog while the action runs
          // on the event thread.
          SwingUtilities.invokeLater { action.actionPerformed(e) }
          var start: JButton? = null
          waitFor("the dialog") {
            // Only a visible dialog with this exact title counts, and its content pane is searched
            // for the button.
            start = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isVisible && it.title == "Update Dependencies" }?.contentPane?.button("Start Update")
            start != null
          }
          SwingUtilities.invokeAndWait { start!!.doClick() }

          // The file is read while it may be being written: empty or partly written for a moment.
          val updated = catalog.replace("1.12.0", "1.13.0").replace("okhttp:4.11.0", "okhttp:4.12.0").replace("\"8.1.0\"", "\"8.5.0\"")
          // One edit to the shared core version moves both core and core-ktx to 1.13.0 through
          // version.ref. The okhttp string and the plugin's 8.1.0 are changed in place.
          waitFor("the catalog") { toml.readText() == updated }
          val service = ChatInteractionService.getInstance(host.project) as ChatInteractionServiceImpl
          waitFor("the conversation") { service.toolWindowConversationId.value != null }
          val conversation = ConversationManager.getInstance(host.project).getConversation(service.toolWindowConversationId.value!!)!!
          // The agent of the new conversation must include the assemble and release-notes tool
          // sets, among any others.
          assertTrue(conversation.agentConfiguration.toolSetIds.containsAll(setOf(ToolSetId.ASSEMBLE_PROJECT, ToolSetId.RELEASE_NOTES)))
          waitFor("the query") { conversation.state.value.trajectory.steps.isNotEmpty() }
          val query = (conversation.state.value.trajectory.steps.first() as UserQueryStep).query
          // The query lists each upgrade as a line of the form artifact: from -> to, and names the
          // plugin Android Gradle Plugin (AGP).
          assertTrue("- androidx.core:core-ktx: 1.12.0 -> 1.13.0" in query && "- Android Gradle Plugin (AGP): 8.1.0 -> 8.5.0" in query, query)
        }
      } finally {
        // This runs even when an assertion fails, because system properties outlive the test.
        System.clearProperty("sml.mavenRepository.url")
      }
    }
  }
}
