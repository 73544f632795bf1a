/*
 * Picks which of an ACP permission request's options to answer with, or returns null, by running
 * one evaluate call through a chain of checks where any step can end the call early. Missing
 * collaborators are looked up on demand, and any failure while building or calling them is caught
 * and replaced by a fallback value so the chain keeps moving. Nothing is kept between calls except
 * the logger; the only side effect beyond logging is recording judge approvals with the supervisor
 * service.
 */
package com.google.studiobot.agentsdk.acp

import com.google.studiobot.agentsdk.acp.dialect.AcpDialect
import com.google.studiobot.agentsdk.conversations.AcpPermissionOption
import com.google.studiobot.agentsdk.conversations.AcpPermissionRequest
import com.google.studiobot.agentsdk.permissions.AbstractPermissionRequest
import com.google.studiobot.agentsdk.permissions.AgentSupervisorService
import com.google.studiobot.agentsdk.permissions.AiExcludeService
import com.google.studiobot.agentsdk.permissions.FilePermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionChecker
import com.google.studiobot.agentsdk.permissions.PermissionDecision
import com.google.studiobot.agentsdk.permissions.PermissionMode
import com.google.studiobot.agentsdk.permissions.PermissionModeSettings
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.permissions.PermissionSettings
import com.google.studiobot.agentsdk.permissions.SupervisorModelService
import com.google.studiobot.agentsdk.permissions.isAutoApproved
import com.google.studiobot.agentsdk.permissions.isPreviouslyApproved
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.concurrent.CancellationException

/**
 * Evaluator for incoming ACP requestPermission queries.
 * Controls access by running evaluation logic sequentially:
 * 1. Short-circuit if permission mode is FULL_YOLO.
 * 2. Map the generic ACP request into an agentic PermissionRequest type.
 * 3. Trigger AI Exclusion privacy blocking.
 * 4. Evaluate saved PermissionChecker grant configurations.
 * 5. Run fast-track, session cache and LLM supervisor checks via AgentSupervisorService.
 * 6. Fall back to user confirmation prompt.
 */
object AcpPermissionEvaluator {
  private val log = AcpLogger.getInstance(AcpPermissionEvaluator::class.java)

  /**
   * Each nullable parameter is resolved only when its step is reached; the result is null when
   * there are no options, or when no prompt handler exists outside unit-test mode.
   */
  suspend fun evaluate(
    request: AcpPermissionRequest,
    project: Project,
    dialect: AcpDialect,
    permissionChecker: PermissionChecker? = null,
    permissionMode: PermissionMode? = null,
    supervisorService: AgentSupervisorService? = null,
    supervisorModelService: SupervisorModelService? = null,
    model: ModelApi? = null,
    userGoal: String? = null,
    userPromptHandler: (suspend (AbstractPermissionRequest, List<AcpPermissionOption>) -> AcpPermissionOption?)? = null
  ): AcpPermissionOption? {
    val options = request.options
    // This check runs before any settings lookup, so even FULL_YOLO yields null for an empty
    // option list.
    if (options.isEmpty()) {
      return null
    }

    // If building a checker from the project throws, one backed by a fresh PermissionSettings() is
    // used instead.
    val checker = permissionChecker ?: try {
      PermissionChecker(project)
    } catch (e: Throwable) {
      PermissionChecker(project, PermissionSettings())
    }

    // A failed settings lookup falls back to AGENT_SUPERVISION, which turns on the supervision
    // checks of step 5.
    val currentMode = permissionMode ?: try {
      PermissionModeSettings.getInstance().modeFlow.value
    } catch (e: Throwable) {
      PermissionMode.AGENT_SUPERVISION
    }

    // 1. Full YOLO fast-path
    if (currentMode == PermissionMode.FULL_YOLO) {
      log.info("ACP Permission auto-approved via FULL_YOLO mode")
      // This return comes before mapping, so in FULL_YOLO the .aiexclude check is never reached.
      return findAllow(options)
    }

    // 2. Map request parameters
    val genericRequest = AcpPermissionMapper.mapToPermissionRequest(request, project, dialect, checker)

    // 3. .aiexclude check
    if (genericRequest is FilePermissionRequest) {
      // An error reading the status becomes null, which counts as not excluded, so the request
      // goes on to the checker.
      val exclusionStatus = try {
        genericRequest.getAiExclusionStatus()
      } catch (e: Throwable) {
        null
      }
      if (exclusionStatus == AiExcludeService.ExclusionStatus.EXCLUDED_BY_AIEXCLUDE) {
        log.warn("ACP Permission blocked by .aiexclude for tool: ${request.toolName}")
        return findReject(options)
      }
    }

    // 4. PermissionChecker evaluation
    val context = PermissionChecker.Context(project, checker)
    // A throwing checker is read as Ask, so a failure here never approves or rejects by itself.
    val checkerDecision = try {
      checker.getDecision(context, genericRequest)
    } catch (e: Throwable) {
      PermissionDecision.Ask
    }
    when (checkerDecision) {
      is PermissionDecision.Approved -> {
        log.info("ACP Permission approved via PermissionChecker pre-recorded / rule match")
        return findAllow(options)
      }
      is PermissionDecision.Denied, PermissionDecision.LockedByAdministrator -> {
        log.info("ACP Permission denied via PermissionChecker pre-recorded / rule match")
        return findReject(options)
      }
      is PermissionDecision.Ask -> {
        // Continue
      }
    }

    // These lookups happen only after the checker answered Ask; a failed lookup gives null, which
    // disables the cache and judge checks below.
    val supervisor = supervisorService ?: try {
      AgentSupervisorService.getInstance()
    } catch (e: Throwable) {
      null
    }
    val supService = supervisorModelService ?: try {
      SupervisorModelService.getInstance()
    } catch (e: Throwable) {
      null
    }

    // 5. Fast-track & LLM judge
    if (currentMode == PermissionMode.AGENT_SUPERVISION) {
      val fastTrackApproved = try {
        isAutoApproved(genericRequest, project, currentMode)
      } catch (e: Throwable) {
        false
      }
      if (fastTrackApproved) {
        log.info("ACP Permission fast-track auto-approved in AGENT_SUPERVISION mode")
        return findAllow(options)
      }

      // The session cache is consulted before the model, so a cache hit needs no model call.
      if (supervisor != null && isPreviouslyApproved(supervisor, project, genericRequest)) {
        log.info("ACP Permission approved via supervisor session cache")
        return findAllow(options)
      }

      // The judge needs both a supervisor and a model; if either is missing, the request goes to
      // the prompt.
      if (supervisor != null && model != null) {
        try {
          val judgeDecision = supervisor.evaluate(project, genericRequest, model, userGoal, supService)
          if (judgeDecision is PermissionDecision.Approved) {
            // Only judge approvals are recorded with the supervisor; denials and Ask results are
            // not.
            supervisor.addApproved(genericRequest)
            log.info("ACP Permission approved by LLM supervisor")
            return findAllow(options)
          } else if (judgeDecision is PermissionDecision.Denied) {
            log.info("ACP Permission denied by LLM supervisor: ${judgeDecision.rationale}")
            return findReject(options)
          } else if (judgeDecision is PermissionDecision.Ask) {
            log.info("ACP Permission requires user review according to LLM supervisor")
          }
        } catch (ce: CancellationException) {
          throw ce
        } catch (e: Exception) {
          log.warn("LLM supervisor evaluation failed, falling back to manual prompt", e)
        }
      }
    }

    // 6. Manual user prompt
    if (userPromptHandler == null) {
      // With no handler, only unit-test mode gets an answer; everywhere else the result is null.
      val application = ApplicationManager.getApplication()
      if (application != null && application.isUnitTestMode) {
        log.info("ACP Permission auto-granting fallback in unit test environment")
        // When findAllow gives null, the first option is returned, which is non-null here because
        // the list was checked to be non-empty.
        return findAllow(options) ?: options.firstOrNull()
      }
      return null
    }

    // The handler receives the mapped request rather than the raw ACP one, together with the full
    // option list, and its answer is returned as is.
    return userPromptHandler(genericRequest, options)
  }
}
