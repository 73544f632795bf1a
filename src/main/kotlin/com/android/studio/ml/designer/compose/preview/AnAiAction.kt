/*
 * Decides whether an AI action is offered from the project, AI availability and file exclusion,
 * then hands a triggered action to the subclass. update takes its answer from isEnabledAndVisible,
 * which subclasses may narrow. actionPerformed is final, so every run goes through
 * performAiAction.
 */
package com.android.studio.ml.designer.compose.preview

import com.android.tools.idea.studiobot.StudioBot
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.Icon

/**
 * An action that hands a task to the AI agent: shown only in a project whose AI is available, and, when it needs a
 * file ([isVirtualFileRequired]), only on a file that is not excluded from AI; [performAiAction] does its work.
 */
abstract class AnAiAction(text: String? = null, description: String? = null, icon: Icon? = null) : AnAction(text, description, icon) {
  open fun isVirtualFileRequired(): Boolean = true

  fun getVirtualFile(e: AnActionEvent): VirtualFile? = e.getData(CommonDataKeys.VIRTUAL_FILE)

  /**
   * Cheap checks run first. With no file, the answer depends only on isVirtualFileRequired, but a
   * file that is present is still checked for exclusion even when none is required.
   */
  open fun isEnabledAndVisible(e: AnActionEvent): Boolean {
    val project = e.project ?: return false
    if (!StudioBot.getInstance().isAvailable()) return false
    val file = getVirtualFile(e) ?: return !isVirtualFileRequired()
    return !StudioBot.getInstance().aiExcludeService(project).isFileExcluded(file)
  }

  override fun update(e: AnActionEvent) {
    e.presentation.isEnabledAndVisible = isEnabledAndVisible(e)
  }

  final override fun actionPerformed(e: AnActionEvent) = performAiAction(e)

  abstract fun performAiAction(e: AnActionEvent)
}
