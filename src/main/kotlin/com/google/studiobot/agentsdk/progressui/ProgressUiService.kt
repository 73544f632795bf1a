/*
 * Holds each conversation's task progress in one state flow of maps. Every change goes through
 * update, which retries its lambda until the swap succeeds, so concurrent calls don't lose each
 * other's changes. saveProgressUi and updateStepStatus both pass through withStep, which checks
 * that the step exists and asks the validator registered for the task's name. Validators are keyed
 * by task name, not by conversation.
 */
package com.google.studiobot.agentsdk.progressui

import com.google.studiobot.agentsdk.progressui.ProgressUi.ProgressUiStep
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Keeps the task progress of each conversation, by the id of its root trajectory, for the progress UI to show. */
@Service(Service.Level.PROJECT)
class ProgressUiService {
  private val _progressUis = MutableStateFlow<Map<String, ProgressUi>>(emptyMap())
  private val stepValidators = java.util.concurrent.ConcurrentHashMap<String, StepValidator>()
  val progressUis: StateFlow<Map<String, ProgressUi>> = _progressUis.asStateFlow()

  /** Checks each step update of a task named [taskName] with [validator] first. */
  fun registerStepValidator(taskName: String, validator: StepValidator) {
    stepValidators[taskName] = validator
  }

  fun getProgressUi(rootTrajectoryId: String): ProgressUi? = _progressUis.value[rootTrajectoryId]

  /**
   * Shows [progressUi], replacing the task shown or, with APPEND, adding its phases and steps to
   * it, its steps marked with [parentStepId] (the tool call of a sub-agent that reports them); then
   * applies [stepUpdate]. Throws IllegalArgumentException if the step of [stepUpdate] is not in the task.
   */
  fun saveProgressUi(rootTrajectoryId: String, progressUi: ProgressUi.Active, mergeStrategy: ProgressUiMergeStrategy, stepUpdate: TargetStepUpdate?, parentStepId: String? = null) {
    // Tagging happens before merging, so with APPEND only the incoming steps get parentStepId, and
    // steps already shown keep theirs.
    val progressUi = if (parentStepId == null) progressUi else progressUi.copy(steps = progressUi.steps.mapValues { it.value.copy(parentStepId = parentStepId) })
    _progressUis.update { all ->
      val current = all[rootTrajectoryId] as? ProgressUi.Active
      var merged =
        if (mergeStrategy == ProgressUiMergeStrategy.APPEND && current != null) {
          val phases = current.phases.toMutableList()
          for (phase in progressUi.phases) {
            val index = phases.indexOfFirst { it.name == phase.name }
            // Phases merge by name: an unknown name is added at the end, and a known one gets the
            // new step ids after its own, without duplicates; e.g. [a, b] appended with [b, c]
            // gives [a, b, c].
            if (index < 0) phases += phase else phases[index] = phases[index].copy(stepIds = (phases[index].stepIds + phase.stepIds).distinct())
          }
          // A blank new task name keeps the current one, and steps already present win over
          // incoming ones with the same id, so APPEND never resets a step's status.
          ProgressUi.Active(progressUi.taskName.ifBlank { current.taskName }, phases, current.steps + progressUi.steps.filterKeys { it !in current.steps })
        } else {
          progressUi
        }
      // The update applies to the merged task, so it may name a step this call just added; if it
      // throws, the exception leaves update and the stored map is unchanged.
      if (stepUpdate != null) merged = merged.withStep(stepUpdate.stepId, stepUpdate.status, stepUpdate.message)
      all + (rootTrajectoryId to merged)
    }
  }

  /** Sets a step's status; throws IllegalStateException if no task is shown, IllegalArgumentException if it has no such step. */
  fun updateStepStatus(rootTrajectoryId: String, stepId: String, status: ProgressUiStep.StepStatus, message: String?) {
    _progressUis.update { all ->
      val current = all[rootTrajectoryId] as? ProgressUi.Active ?: throw IllegalStateException("No task progress is shown")
      all + (rootTrajectoryId to current.withStep(stepId, status, message))
    }
  }

  fun dismissProgressUi(rootTrajectoryId: String, status: ProgressUi.Dismissed.Status?, message: String) {
    _progressUis.update { it + (rootTrajectoryId to ProgressUi.Dismissed(status, message)) }
  }

  private fun ProgressUi.Active.withStep(stepId: String, status: ProgressUiStep.StepStatus, message: String?): ProgressUi.Active {
    val step = steps[stepId] ?: throw IllegalArgumentException("There is no step '$stepId'")
    // A non-null message from the validator refuses the update; the validator sees the task as it
    // was before the change.
    stepValidators[taskName]?.validate(this, TargetStepUpdate(stepId, status, message))?.let { throw IllegalArgumentException(it) }
    return copy(steps = steps + (stepId to step.copy(status = status, message = message)))
  }

  companion object {
    fun getInstance(project: Project): ProgressUiService = project.service()
  }
}

/** Checks a step update of a task: null lets it through, else the reason it is refused. */
fun interface StepValidator {
  fun validate(progressUi: ProgressUi.Active, update: TargetStepUpdate): String?
}
