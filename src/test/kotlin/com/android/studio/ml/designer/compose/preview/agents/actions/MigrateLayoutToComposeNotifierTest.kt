/*
 * Checks the layout-to-Compose migration suggestion and its stored state. The first test listens
 * on the project's notification topic while a Kotlin file, a layout, and the same layout again are
 * opened. Exactly one suggestion must arrive, and its first action must start the migration
 * conversation in the chat tool window. The second test drives the suggestion's state with
 * explicit `now` times, so no real clock is involved. Both tests call `reset` first, so state left
 * by other runs cannot hide the suggestion.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.designer.compose.preview.agents.writeSampleApp
import com.android.studio.ml.waitFor
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.trajectory.UserQueryStep
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ChatInteractionServiceImpl
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MigrateLayoutToComposeNotifierTest {
  @Test
  fun `opening a layout suggests migrating it once, and Migrate to Compose starts the migration conversation on it`() =
    ToolTestHost().use { host ->
      writeSampleApp(host)
      MigrateLayoutToComposeSuggestion.reset(host.project)
      // Notifications may be posted from other threads, so a copy-on-write list collects them
      // safely for reading here.
      val shown = CopyOnWriteArrayList<Notification>()
      // The connection is tied to the project, so the subscription ends when the project is
      // disposed.
      host.project.messageBus.connect(host.project).subscribe(Notifications.TOPIC, Notifications { shown += it })
      fun open(path: String) = FileEditorManager.getInstance(host.project).openFile(LocalFileSystem.getInstance().refreshAndFindFileByIoFile(host.file(path))!!, true)
      // Opening a Kotlin source shows no suggestion; only the layout does.
      open("app/src/main/java/com/example/Ui.kt")
      open("app/src/main/res/layout/activity_main.xml")
      waitFor("the suggestion") { shown.isNotEmpty() }
      // A second open of the same layout must not suggest again, and `single()` below catches a
      // duplicate.
      open("app/src/main/res/layout/activity_main.xml")
      val suggestion = shown.single()
      assertEquals("Migrate this layout to Compose", suggestion.title)
      assertEquals(listOf("Migrate to Compose", "Remind me tomorrow", "Don't ask for this project", "Don't show again"), suggestion.actions.map { it.text })
      // Runs "Migrate to Compose", the first action.
      suggestion.actions.first().actionPerformed(suggestion)
      assertTrue(suggestion.isExpired)
      val service = ChatInteractionService.getInstance(host.project) as ChatInteractionServiceImpl
      // The migration runs in the tool window's conversation, not in an editor tab.
      waitFor("the conversation") { service.toolWindowConversationId.value != null }
      val conversation = ConversationManager.getInstance(host.project).getConversation(service.toolWindowConversationId.value!!)!!
      waitFor("the query") { conversation.state.value.trajectory.steps.isNotEmpty() }
      // The query ends with the layout's absolute path under the host's root.
      assertEquals(
        "Start planning my migration for: ${host.root.path}/app/src/main/res/layout/activity_main.xml",
        (conversation.state.value.trajectory.steps.first() as UserQueryStep).query,
      )
      // Starting the migration does not post another notification.
      assertEquals(1, shown.size)
    }

  @Test
  fun `the suggestion waits a day after Remind me tomorrow, and stays off for the project or everywhere once asked`() =
    ToolTestHost().use { host ->
      val project = host.project
      val day = TimeUnit.DAYS.toMillis(1)
      MigrateLayoutToComposeSuggestion.reset(project)
      // After `reset`, the suggestion is allowed at any time, such as 1000.
      assertTrue(MigrateLayoutToComposeSuggestion.isAllowed(project, now = 1000))
      MigrateLayoutToComposeSuggestion.remindTomorrow(now = 1000)
      // `remindTomorrow` at 1000 blocks until one millisecond short of a day: 1000 + 86 400 000 −
      // 1 is still refused.
      assertFalse(MigrateLayoutToComposeSuggestion.isAllowed(project, now = 1000 + day - 1))
      // At exactly 1000 + 86 400 000 the suggestion is allowed again.
      assertTrue(MigrateLayoutToComposeSuggestion.isAllowed(project, now = 1000 + day))
      MigrateLayoutToComposeSuggestion.doNotAskForProject(project)
      // `doNotAskForProject` blocks even once the day has passed.
      assertFalse(MigrateLayoutToComposeSuggestion.isAllowed(project, now = 1000 + day))
      MigrateLayoutToComposeSuggestion.reset(project)
      // `doNotShowAgain` takes no project, and it blocks this project after `reset`.
      MigrateLayoutToComposeSuggestion.doNotShowAgain()
      assertFalse(MigrateLayoutToComposeSuggestion.isAllowed(project, now = 1000 + day))
      // Reset at the end, as at the start.
      MigrateLayoutToComposeSuggestion.reset(project)
    }
}
