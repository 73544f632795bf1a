/*
 * Helps the query box handle attached files: it maps them into the virtual file system, checks
 * image extensions, and warns when images are too large to attach.
 */
package com.google.studiobot.controller.querybox

import com.google.studiobot.ui.querybox.attachments.SupportedImageTypes
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

/** Files dropped, pasted or picked for a prompt. */
object QueryBoxFileHelper {
  /**
   * Null when the virtual file system has no file at that path.
   */
  fun getVirtualFile(file: File): VirtualFile? = LocalFileSystem.getInstance().findFileByIoFile(file)

  /** Whether [file] is an image a prompt takes, judged by its extension alone. */
  fun isSupportedImageFast(file: File): Boolean = file.extension.lowercase() in SupportedImageTypes.extensions
}

/** Tells the user that images over the attachment limit (those of [fileNames], if named) were not attached. */
fun showAttachmentTooLargeError(project: Project?, fileNames: List<String> = emptyList()) {
  // For example, ["a.png", "b.jpg"] adds ": a.png, b.jpg" after the fixed text, and an empty list
  // adds nothing.
  val names = if (fileNames.isEmpty()) "" else ": " + fileNames.joinToString()
  // Every step of this chain is null-safe, so nothing is shown if the notification group is not
  // registered.
  NotificationGroupManager.getInstance().getNotificationGroup("Gemini")
    ?.createNotification("Images over 25 MB cannot be attached$names", NotificationType.ERROR)?.notify(project)
}
