// Stand-in for the IntelliJ Platform's ActionGroupUtil (com.intellij.openapi.actionSystem): a group's
// children as the event's place shows them, each updated with its own presentation.
package com.intellij.openapi.actionSystem

object ActionGroupUtil {
  /** The children of [group] that are visible after their update for [e]'s data context and place. */
  @JvmStatic
  fun getVisibleActions(group: ActionGroup, e: AnActionEvent): List<AnAction> = updated(group, e).filter { it.second.isVisible }.map { it.first }

  /** The children of [group] that are visible and enabled after their update. */
  @JvmStatic
  fun getActiveActions(group: ActionGroup, e: AnActionEvent): List<AnAction> =
    updated(group, e).filter { it.second.isEnabledAndVisible }.map { it.first }

  private fun updated(group: ActionGroup, e: AnActionEvent): List<Pair<AnAction, Presentation>> =
    group.getChildren(e).map { child -> child to AnActionEvent.createEvent(child, e.dataContext, e.place).also(child::update).presentation }
}
