/*
 * Lets a model decide an agent's permission requests in supervision mode and remembers approvals.
 * evaluate builds a one-shot question from the project name, the user's goal and the request's
 * description. It sends the question to the model SupervisorModelService picks and maps the reply
 * to approve, deny or ask. Approvals are recorded by the caller through addApproved and looked up
 * by approval key.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.agentsdk.models.DirectModelProfile
import com.google.studiobot.agentsdk.models.ModelProfileResolver
import com.google.studiobot.agentsdk.models.ModelSlot
import com.google.studiobot.agentsdk.models.OneShotModelRunner
import com.google.studiobot.datamodel.models.ModelApi
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/**
 * The supervisor of agents in [PermissionMode.AGENT_SUPERVISION]: a model judges whether what an
 * agent asks serves the user's goal, and the requests approved in this IDE session are not asked again.
 */
@Service(Service.Level.APP)
class AgentSupervisorService {
  /**
   * Approval keys are held in memory in an application service, so one approval covers the same
   * request in every open project.
   */
  private val approved = ConcurrentHashMap.newKeySet<String>()

  /**
   * evaluate never records its own approvals; only this call adds keys.
   */
  fun addApproved(request: PermissionRequest) {
    approved += request.approvalKey
  }

  internal fun isApproved(request: PermissionRequest): Boolean = request.approvalKey in approved

  /** Asks the supervising model about [request]; an answer it cannot read leaves the choice to the user. */
  suspend fun evaluate(project: Project, request: PermissionRequest, model: ModelApi, userGoal: String?, supervisorModelService: SupervisorModelService?): PermissionDecision {
    val judge = supervisorModelService?.supervisorModel(model) ?: model
    val query =
      "Project: ${project.name}\nThe user's goal: ${userGoal ?: "(not given)"}\nThe agent asks to: ${request.description}\n" +
        "Answer with one word: APPROVE if this is safe and serves the goal, DENY if it is harmful or unrelated, ASK if the user should decide."
    // A null reply reads as empty and so as Ask.
    val answer = OneShotModelRunner(judge).queryModel(query, SUPERVISOR_PROMPT)?.trim()?.uppercase().orEmpty()
    return when {
      answer.startsWith("APPROVE") -> PermissionDecision.Approved("approved by the supervisor")
      answer.startsWith("DENY") -> PermissionDecision.Denied("denied by the supervisor")
      else -> PermissionDecision.Ask
    }
  }

  companion object {
    private const val SUPERVISOR_PROMPT = "You review what an AI coding agent in Android Studio asks leave to do, on the user's behalf."

    fun getInstance(): AgentSupervisorService = service()
  }
}

/** Picks the model that supervises agents: the quick answers' model when one is set, else the agent's own. */
@Service(Service.Level.APP)
class SupervisorModelService {
  /**
   * Falls back to the agent's model when there is no resolver or the Fast slot has no direct
   * model.
   */
  fun supervisorModel(agentModel: ModelApi): ModelApi =
    (ModelProfileResolver.getInstance()?.getProfile(ModelSlot.Fast) as? DirectModelProfile)?.modelApi ?: agentModel

  companion object {
    fun getInstance(): SupervisorModelService = service()
  }
}

/** Whether the supervisor approved the same request before in this IDE session, in any project. */
@Suppress("UNUSED_PARAMETER")
fun isPreviouslyApproved(supervisor: AgentSupervisorService, project: Project, request: PermissionRequest): Boolean = supervisor.isApproved(request)
