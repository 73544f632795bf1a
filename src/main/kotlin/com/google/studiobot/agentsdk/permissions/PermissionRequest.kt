/*
 * Models what a tool call asks for, the possible answers, and the permission modes. isAutoApproved
 * maps a mode to whether a request skips the user: always under FULL_YOLO, never under STRICT, and
 * under AGENT_SUPERVISION only for reads of files inside the project.
 */
package com.google.studiobot.agentsdk.permissions

/** What a tool call asks leave for; any one of [permissions], once granted, allows it. */
interface PermissionRequest {
  val permissions: List<Permission>

  /** What is asked, as the user reads it. */
  val description: String

  /** Requests with the same key are the same request: one approved in a conversation is not asked again there. */
  val approvalKey: String
}

abstract class AbstractPermissionRequest : PermissionRequest {
  /**
   * A request prints as its user-facing description, so logs and string templates show what was
   * asked.
   */
  override fun toString(): String = description
}

/** The answer to a permission request. */
sealed class PermissionDecision {
  /**
   * Only Approved and Denied carry a rationale; LockedByAdministrator and Ask always give null.
   */
  open val rationale: String?
    get() = null

  data class Approved(override val rationale: String? = null) : PermissionDecision()

  data class Denied(override val rationale: String? = null) : PermissionDecision()

  /** Refused by a policy that the user cannot change. */
  data object LockedByAdministrator : PermissionDecision()

  /** Only the user can tell. */
  data object Ask : PermissionDecision()
}

/** How much an agent may do without asking. */
enum class PermissionMode {
  /** Ask for everything that is not granted. */
  STRICT,

  /** Reading project files goes ahead; everything else that is not granted is asked. */
  AGENT_SUPERVISION,

  /** Everything goes ahead. */
  FULL_YOLO,
}

/** Whether [request] goes ahead without asking under [mode]: reading the project's own files does, but in strict mode. */
fun isAutoApproved(request: PermissionRequest, project: com.intellij.openapi.project.Project, mode: PermissionMode): Boolean =
  when (mode) {
    PermissionMode.FULL_YOLO -> true
    PermissionMode.STRICT -> false
    // Both conditions must hold: a read of a file outside the project, or any write, is not
    // auto-approved.
    PermissionMode.AGENT_SUPERVISION ->
      request is FilePermissionRequest && request.operation == FilePermission.Operation.READ && request.isInProject(project)
  }
