/*
 * Decides whether an agent's tool call may proceed, using two sources of grants, and stores
 * standing grants per project. PermissionChecker joins an in-memory granted list with the keys
 * that PermissionSettings saves to agentPermissions.xml. withGranted extends that list by
 * returning a new checker. getDecision approves on any match, or on a read of a bundled skill
 * file, and otherwise returns Ask. PermissionModeSettings keeps the chosen mode in a state flow.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.agentsdk.skills.SkillProvider
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Decides whether an agent of [project] may do what a tool call asks: what the agent was [granted]
 * up front, and what the user allowed for good in the project's [settings], go ahead; the rest is
 * left to the permission mode and the user.
 */
class PermissionChecker(
  val project: Project,
  val settings: PermissionSettings = PermissionSettings.getInstance(project),
  val granted: List<Permission> = emptyList(),
) {
  /** Where a request is checked. */
  class Context(val project: Project, val checker: PermissionChecker)

  /** This checker with [permissions] granted as well. */
  fun withGranted(permissions: List<Permission>): PermissionChecker =
    if (permissions.isEmpty()) this else PermissionChecker(project, settings, granted + permissions)

  /**
   * Permissions match by key alone, so two Permission objects with the same key count as one
   * grant, whether found in this checker's list or in the stored keys.
   */
  fun isGranted(permission: Permission): Boolean = granted.any { it.key == permission.key } || permission.key in settings.grantedKeys

  /** Approved when one of the permissions that allow [request] is granted, or it reads a file of a bundled skill; otherwise the user is to be asked. */
  fun getDecision(context: Context, request: PermissionRequest): PermissionDecision =
    when {
      // The checker carried in context is asked, not this one, so a context built around a checker
      // with extra grants decides with those; one granted permission out of several is enough.
      request.permissions.any { context.checker.isGranted(it) } -> PermissionDecision.Approved("granted")
      // Only reads qualify: a write to a bundled skill file falls through to Ask.
      request is FilePermissionRequest && request.operation == FilePermission.Operation.READ && SkillProvider.isBundledSkillsFile(request.file.path) ->
        PermissionDecision.Approved("bundled skill")
      else -> PermissionDecision.Ask
    }
}

/** The permissions the user allowed for good in a project. */
@Service(Service.Level.PROJECT)
@State(name = "AgentPermissionSettings", storages = [Storage("agentPermissions.xml")])
class PermissionSettings : SimplePersistentStateComponent<PermissionSettings.Grants>(Grants()) {
  class Grants : BaseState() {
    var grantedKeys by stringSet()
  }

  val grantedKeys: Set<String>
    get() = state.grantedKeys

  fun grant(permission: Permission) {
    // The stored keys form a set, so granting the same permission twice keeps its key once.
    state.grantedKeys += permission.key
  }

  companion object {
    fun getInstance(project: Project): PermissionSettings = project.service()
  }
}

/** The permission mode the user chose for agents. */
class PermissionModeSettings {
  /**
   * Starts in AGENT_SUPERVISION, where project file reads go ahead without asking; collectors of
   * modeFlow see each later change.
   */
  val modeFlow: MutableStateFlow<PermissionMode> = MutableStateFlow(PermissionMode.AGENT_SUPERVISION)

  companion object {
    fun getInstance(): PermissionModeSettings = service()
  }
}
