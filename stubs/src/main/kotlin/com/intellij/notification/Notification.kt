// Stand-in for the IntelliJ Platform's notifications (com.intellij.notification): groups that
// plugin.xml registers, and balloons that the stand-in host shows in its status line.
package com.intellij.notification

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

enum class NotificationType { INFORMATION, WARNING, ERROR }

open class Notification(
  val groupId: String,
  val title: String,
  val content: String,
  val type: NotificationType,
) {
  constructor(groupId: String, content: String, type: NotificationType) : this(groupId, "", content, type)

  var isExpired = false
    private set

  /** The actions offered with it, shown as buttons. */
  val actions: MutableList<NotificationAction> = java.util.concurrent.CopyOnWriteArrayList()

  fun addAction(action: NotificationAction): Notification = apply { actions += action }

  /** Marks a suggestion rather than a report; the stand-in host shows both alike. */
  fun setSuggestionType(isSuggestion: Boolean): Notification = this

  fun notify(project: Project?) = Notifications.Bus.notify(this, project)

  /**
   * This only sets the flag; the platform's expire also hides a balloon already shown for the
   * notification.
   */
  fun expire() { isExpired = true }
}

/** An action offered with a notification. */
abstract class NotificationAction(val text: String) {
  abstract fun actionPerformed(notification: Notification)

  companion object {
    /** An action that expires the notification, then runs [action]. */
    @JvmStatic
    fun createSimpleExpiring(text: String, action: () -> Unit): NotificationAction =
      object : NotificationAction(text) {
        override fun actionPerformed(notification: Notification) {
          notification.expire()
          action()
        }
      }
  }
}

class NotificationGroup(val displayId: String) {
  fun createNotification(content: String, type: NotificationType): Notification =
    Notification(displayId, content, type)

  fun createNotification(title: String, content: String, type: NotificationType): Notification =
    Notification(displayId, title, content, type)

  companion object {
    /** The group that plugin.xml registers as [id], if any. */
    @JvmStatic fun findRegisteredGroup(id: String): NotificationGroup? = NotificationGroupManager.getInstance().groups[id]
  }
}

class NotificationGroupManager {
  internal val groups = linkedMapOf<String, NotificationGroup>()

  fun getNotificationGroup(groupId: String): NotificationGroup =
    groups[groupId] ?: error("Notification group $groupId is not registered")

  companion object {
    @JvmStatic
    fun getInstance(): NotificationGroupManager =
      com.intellij.openapi.application.ApplicationManager.getApplication().getService(NotificationGroupManager::class.java)
  }
}

fun interface Notifications {
  fun notify(notification: Notification)

  object Bus {
    @JvmStatic
    fun notify(notification: Notification, project: Project? = null) {
      val bus = project?.messageBus ?: com.intellij.openapi.application.ApplicationManager.getApplication().messageBus
      // This publishes at once on the calling thread; the platform's Bus hands the work to the UI
      // thread and skips the bus of a disposed project.
      bus.syncPublisher(TOPIC).notify(notification)
    }
  }

  companion object {
    @JvmField val TOPIC: Topic<Notifications> = Topic.create("Notifications", Notifications::class.java)
  }
}
