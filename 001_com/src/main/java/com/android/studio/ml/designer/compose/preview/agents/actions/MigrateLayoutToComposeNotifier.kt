/*
 * Listens for opened files and shows an information notification offering to migrate the opened
 * file's layout to Compose, at most once per listener instance. Each open first checks the
 * in-memory flag and the stored preferences in MigrateLayoutToComposeSuggestion. It then runs the
 * availability check on a background coroutine. The notification's actions either start the
 * migration for that file or store a preference that later makes isAllowed return false.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.util.getCoroutineScope
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Notifies the user when opening a file that's suitable for layout migration */
internal class MigrateLayoutToComposeNotifier(private val project: Project) :
  FileEditorManagerListener {

  /**
   * Only the compareAndSet below sets this, so at most one notification appears per instance even
   * when several opens race.
   */
  private val isShownInSession = AtomicBoolean(false)

  override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
    // This is checked before launching, so later opens or suppressed ones start no coroutine; the
    // flag is checked again after the async check.
    if (isShownInSession.get() || !MigrateLayoutToComposeSuggestion.isAllowed(project)) return
    getCoroutineScope(project).launch(Dispatchers.Default) {

      // Runs inside readAction so the availability check has read access while on
      // Dispatchers.Default.
      val shouldShowNotification =
        readAction {
          isMigrateLayoutToComposeAvailable(
            project,
            file,
            "MigrateLayoutToComposeNotification",
          )
        }

      if (!shouldShowNotification) return@launch

      // Another open may have passed the early check at the same time; only the coroutine that
      // flips false to true notifies.
      if (isShownInSession.compareAndSet(false, true)) {
        createNotification(file).notify(project)
      }
    }
  }

  private fun createNotification(file: VirtualFile): Notification {
    // Every action is created expiring, so choosing any one of them also expires the notification.
    val notification =
      NotificationGroupManager.getInstance()
        .getNotificationGroup("com.google.tools.intellij.aiplugin.migrate.to.compose")
        .createNotification(
          StudioGeminiBundle.message("designer.notification.migrate.to.compose.title"),
          StudioGeminiBundle.message("designer.notification.migrate.to.compose.content"),
          NotificationType.INFORMATION,
        )
        .setSuggestionType(true)
        .addAction(
          NotificationAction.createSimpleExpiring(
            StudioGeminiBundle.message("designer.notification.migrate.to.compose.migrate")
          ) {
            invokeMigrateLayoutToCompose(project, file, "MigrateLayoutToComposeNotification")
          }
        )
        .addAction(
          NotificationAction.createSimpleExpiring(
            StudioGeminiBundle.message("designer.notification.remind.tomorrow")
          ) {
            // Stores the current time plus one day, and isAllowed stays false until that time is
            // reached.
            MigrateLayoutToComposeSuggestion.remindTomorrow()
          }
        )
        .addAction(
          NotificationAction.createSimpleExpiring(
            StudioGeminiBundle.message("designer.notification.do.not.ask.for.project")
          ) {
            MigrateLayoutToComposeSuggestion.doNotAskForProject(project)
          }
        )
        .addAction(
          NotificationAction.createSimpleExpiring(
            StudioGeminiBundle.message("designer.notification.do.not.show.again")
          ) {
            MigrateLayoutToComposeSuggestion.doNotShowAgain()
          }
        )
    return notification
  }
}
