/*
 * Drives settings pages and a chat through SettingsDialog on ModelTestHost instances that share
 * one temporary config directory, so a later host reads what an earlier one saved. Pages are built
 * with createComponent, and their Swing trees are searched with the deep and all helpers.
 * Asynchronous UI changes are awaited by polling for a button. The last test seeds a settings file
 * before the host starts and drives a chat controller until context approval is stored.
 */
package com.android.studio.ml.onboarding

import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.google.studiobot.controller.TrajectoryPanelControllerTest
import com.google.studiobot.ui.TrajectoryEvent
import com.google.studiobot.ui.TrajectoryUiState
import com.intellij.idea.SettingsDialog
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class SettingsPagesTest {
  private val configDir: Path = Files.createTempDirectory("config")

  @AfterTest
  fun signOut() {
    // Tests that sign in set the property themselves; clearing it here keeps later tests signed
    // out.
    System.clearProperty("standin.user")
  }

  /**
   * Flattens the component tree depth first, in child order. Each child comes before its own
   * children, and containers are included as well.
   */
  private fun Container.deep(): List<Component> = components.flatMap { listOf(it) + ((it as? Container)?.deep() ?: emptyList()) }

  /**
   * Every component of type T anywhere below this container, excluding the container itself.
   */
  private inline fun <reified T : Component> Container.all(): List<T> = deep().filterIsInstance<T>()

  /** The main AI page's account row: its text and button, once [button] shows. */
  private fun accountRow(dialog: SettingsDialog, button: String): String {
    // createComponent builds the page's Swing tree; the test then searches that tree.
    val page = dialog.page("AI Assistant")!!.createComponent() as Container
    val deadline = System.currentTimeMillis() + 10_000
    // The account row fills in asynchronously, so this polls every 20 ms for up to 10 s until the
    // expected button exists.
    while (page.all<JButton>().none { it.text == button }) {
      check(System.currentTimeMillis() < deadline) { "No $button button" }
      Thread.sleep(20)
    }
    // Matches "signed" ignoring case, so both "Not signed in" and "Signed in as …" are found;
    // first throws if neither label exists.
    return page.all<JLabel>().first { it.text.contains("signed", ignoreCase = true) }.text
  }

  @Test
  fun `the main AI page offers Sign in while signed out, else the account and Sign out`() {
    ModelTestHost(configDir = configDir).use {
      val dialog = SettingsDialog(it.host, null)
      assertEquals("Not signed in", accountRow(dialog, "Sign in"))
      dialog.dispose()
    }
    System.setProperty("standin.user", "ann@example.com")
    ModelTestHost(configDir = configDir).use {
      val dialog = SettingsDialog(it.host, null)
      assertEquals("Signed in as ann@example.com", accountRow(dialog, "Sign out"))
      val page = dialog.page("AI Assistant")!!.createComponent() as Container
      // The click runs on the event thread. The accountRow call below then waits until Sign in
      // replaces Sign out.
      SwingUtilities.invokeAndWait { page.all<JButton>().first { b -> b.text == "Sign out" }.doClick() }
      assertEquals("Not signed in", accountRow(dialog, "Sign in"))
      dialog.dispose()
    }
  }

  @Test
  fun `the shell sandbox choice is kept after a restart`() {
    // single fails unless the page has exactly one checkbox.
    fun checkBox(dialog: SettingsDialog) = (dialog.page("Shell Sandbox")!!.createComponent() as Container).all<JCheckBox>().single()
    ModelTestHost(configDir = configDir).use {
      val dialog = SettingsDialog(it.host, null)
      assertFalse(checkBox(dialog).isSelected)
      checkBox(dialog).isSelected = true
      // applyAll must report success, so the checked box is saved to the config directory before
      // the host closes.
      assertTrue(dialog.applyAll())
      dialog.dispose()
    }
    // A new host on the same directory must show the box still checked.
    ModelTestHost(configDir = configDir).use { assertTrue(checkBox(SettingsDialog(it.host, null)).isSelected) }
  }

  @Test
  fun `with AskPerProject the chat asks before sharing context, and Approve stores AlwaysShare`() {
    Files.createDirectories(configDir.resolve("options"))
    // The mode is seeded before the host starts, so the chat starts under AskPerProject.
    Files.writeString(
      configDir.resolve("options/studiobot.xml"),
      """<application><component name="StudioBotSettings"><option name="contextSharingModeV2" value="AskPerProject"/></component></application>""",
    )
    // Starts a host with one model, "alpha", configured locally and waits until it is available
    // before opening a chat.
    ModelTestHost(listOf("alpha"), configDir).use {
      it.saveLocalProvider(setOf("alpha"))
      it.awaitModels(1)
      val chat = TrajectoryPanelControllerTest.Chat(it)
      try {
        runBlocking {
          // The first state after initialization must be the approval prompt, not a ready chat.
          assertIs<TrajectoryUiState.ContextApproval>(chat.state { state -> state !is TrajectoryUiState.Initializing })
          chat.act(TrajectoryEvent.ApproveContext)
          // Waiting until the prompt is gone makes sure the approval is processed before the
          // stored mode is read.
          chat.state { state -> state !is TrajectoryUiState.ContextApproval }
        }
      } finally {
        // Cancelled in finally so the chat's coroutines do not outlive the host, even when an
        // assertion fails.
        chat.scope.cancel()
      }
      assertEquals(ContextSharingMode.AlwaysShare, StudioBotAppSettings.getInstance().getStoredContextSharingMode())
    }
  }
}
