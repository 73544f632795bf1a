/*
 * Provides a fixture for the Skills tab's controller. It points user.home at a temporary folder,
 * builds a StandinHost on temporary project and config folders, and records every notification
 * posted on the project's message bus. The SkillPanelController is built lazily, and its dialog
 * and file-chooser callbacks answer from mutable fields that tests set. awaitIdle blocks until all
 * child coroutines of the shared scope have finished, so tests can check results after sending
 * events. close cancels the scope, disposes the host and restores user.home, so the fixture
 * belongs in a use block.
 */
package com.android.studio.ml.bot.skills

import com.android.studio.ml.bot.skills.ui.controller.SkillPanelController
import com.android.studio.ml.bot.skills.ui.state.SkillScopeType
import com.android.studio.ml.bot.skills.ui.state.UninstallSkillDialogUiState
import com.android.studio.ml.bot.skills.ui.state.UploadSkillDialogUiState
import com.intellij.idea.StandinHost
import com.intellij.idea.StandinStateStore
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking

/** A stand-in host on a temporary project, with a temporary folder as the user's home, and the Skills tab's controller on it. */
class SkillsTestHost(
  val home: Path = Files.createTempDirectory("home"),
  val configDir: Path = Files.createTempDirectory("config"),
  val projectDir: Path = Files.createTempDirectory("project"),
) : AutoCloseable {
  /**
   * Read before init overwrites user.home, so close can put the previous value back.
   */
  private val oldHome = System.getProperty("user.home")
  /**
   * Assigned in init only after user.home has been redirected.
   */
  val host: StandinHost
  /**
   * Filled by the subscription in init, in the order the notifications are published.
   */
  val notifications = mutableListOf<Notification>()
  /**
   * SupervisorJob keeps one failed child from cancelling the scope, so later events still run;
   * awaitIdle watches this job's children.
   */
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /** What the dialogs were shown, and what they answer. */
  val uninstallDialogs = mutableListOf<UninstallSkillDialogUiState>()
  /**
   * Called with each uninstall dialog's state after that state is recorded; its result is what the
   * dialog hands back, null unless a test replaces it.
   */
  var uninstallAnswer: (UninstallSkillDialogUiState) -> List<String>? = { null }
  /**
   * What the skill-source chooser returns; null until a test sets it.
   */
  var uploadSource: Path? = null
  /**
   * The upload dialog's answer is read when the dialog is shown, so a test can change it at any
   * time, including to null.
   */
  var uploadScope: SkillScopeType? = SkillScopeType.GLOBAL

  init {
    // Set before the host exists, so the host and the controller both see the temporary home.
    System.setProperty("user.home", home.toString())
    host = StandinHost(projectDir, StandinStateStore(configDir))
    // The connection is tied to host.disposable, so it ends when close disposes the host.
    host.project.messageBus.connect(host.disposable).subscribe(Notifications.TOPIC, Notifications { notifications += it })
  }

  /**
   * Built on first access, so skills written beforehand are present when it starts. awaitIdle then
   * lets its startup work finish before the test uses it.
   */
  val controller by lazy {
    SkillPanelController(
      host.project,
      scope,
      showUploadDialog = { _: UploadSkillDialogUiState -> uploadScope },
      showUninstallDialog = { state -> uninstallDialogs += state; uninstallAnswer(state) },
      chooseSkillSource = { uploadSource },
    ).also { awaitIdle() }
  }

  /** Writes a skill folder [name] with its SKILL.md under [root]'s skills folder. */
  fun skill(root: Path, name: String, body: String = "Do it.", folder: Path = root.resolve(".androidstudio/skills")): Path =
    folder.resolve(name).createDirectories().also { it.resolve("SKILL.md").writeText("---\nname: $name\ndescription: The $name skill\n---\n$body") }

  /** Waits until the controller has carried out the events handed to it. */
  fun awaitIdle() = runBlocking { while (scope.coroutineContext.job.children.any { it.isActive }) scope.coroutineContext.job.children.toList().joinAll() }

  /**
   * The scope is cancelled first so no controller coroutine runs against a disposed host.
   */
  override fun close() {
    scope.cancel()
    host.dispose()
    System.setProperty("user.home", oldHome)
  }
}
