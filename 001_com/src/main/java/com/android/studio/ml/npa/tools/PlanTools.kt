/*
 * Keeps an agent's project plan in memory and mirrors it to a markdown file in a hidden directory
 * under the project's first content root. On construction the plan is read from that file, or an
 * empty one is created and written. Each mutating tool call edits currentPlan in place and then
 * calls handlePlanChange. That method records a summary in a memory file under storageRoot,
 * rewrites the markdown inside a write action and opens it in the editor. When the UI plan flag is
 * on, the same changes are pushed to PlanManager under sessionId, so the session's plan view
 * follows the step states.
 */
package com.android.studio.ml.npa.tools

import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.npa.plan.PlanStep
import com.android.studio.ml.npa.plan.ProjectPlan
import com.android.studio.ml.npa.plan.TaskStatus
import com.google.aiplugin.agents.tools.plan.Plan
import com.google.aiplugin.agents.tools.plan.PlanManager
import com.google.aiplugin.agents.tools.plan.PlanStepState
import com.google.gson.Gson
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException
import java.nio.file.Path
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Utility class to provide tools for managing the project plan.
 *
 * This class provides functionalities to save, update, and retrieve plan details from a markdown file
 * (`.agent/plan.md`).
 */
@StabilityInferred(parameters = 0)
class PlanTools(private val project: Project, private val sessionId: String, private val storageRoot: Path) {

    /**
     * The working plan that every tool method reads and mutates; init assigns it before any method
     * can run.
     */
    var currentPlan: ProjectPlan

    init {
        val plan = loadPlan()
        if (plan == null) {
            val newPlan = ProjectPlan("", "", emptyList())
            // The plan is passed explicitly because currentPlan is not yet assigned at this point,
            // so the default argument could not be used.
            handlePlanChange(newPlan)
            if (StudioBotFlags.getInstance().isNewProjectAgentUiPlanEnabled()) {
                PlanManager.addPlan(sessionId, newPlan.createUIPlan())
            }
            currentPlan = newPlan
        } else {
            currentPlan = plan
        }
    }

    /**
     * Returns null when the directory or file is missing, when reading fails, or when the markdown
     * cannot be parsed. A parsed plan is also registered with PlanManager when the flag is on.
     * Nothing is created on disk here.
     */
    private fun loadPlan(): ProjectPlan? {
        val agentDir = findPlanDirectory()
        val planFile = agentDir?.findChild(PLAN_FILE_NAME)

        if (planFile != null && planFile.exists()) {
            return try {
                val json = VfsUtil.loadText(planFile)
                // The loaded text is markdown despite the variable name. A null result from
                // fromMarkdown is logged and returned as is.
                ProjectPlan.fromMarkdown(json).also { planFromFile ->
                    if (planFromFile != null) {
                        if (StudioBotFlags.getInstance().isNewProjectAgentUiPlanEnabled()) {
                            PlanManager.addPlan(sessionId, planFromFile.createUIPlan())
                        }
                    } else {
                        Logger.getInstance(PlanTools::class.java).warn("Failed to parse plan from $PLAN_FILE_NAME.")
                    }
                }
            } catch (e: IOException) {
                Logger.getInstance(PlanTools::class.java).warn("Failed to read $PLAN_FILE_NAME file: ${e.message}")
                null
            }
        }
        // Reached only when no plan file exists, since both branches above return.
        Logger.getInstance(PlanTools::class.java).info("No plan file found.")
        return null
    }

    /**
     * Handles plan changes and saving markdown file.
     * @param plan The plan to save.
     */
    fun handlePlanChange(plan: ProjectPlan = currentPlan): VirtualFile? {
        // A new MemoryTools is built on each call, and the summary is noted as a persistent entry
        // under the same key every time.
        val memoryFilePath = storageRoot.resolve("memory.json")
        val memoryTools = MemoryTools(memoryPath = memoryFilePath)
        memoryTools.noteDown("Project plan", plan.getSummary(), persistent = true, agentName = "planner")

        val planFile = updatePlanFile(plan)

        if (planFile != null) {
            // Opening the file is deferred to the application's event queue, so this method can
            // return before the editor shows it.
            ApplicationManager.getApplication().invokeLater {
                FileEditorManager.getInstance(project).openFile(planFile, true)
            }
        }
        return planFile
    }

    /**
     * @return `true` if the current plan is empty; `false` otherwise.
     */
    fun isEmpty() = currentPlan.isEmpty()

    /**
     * Stores a textual overview of the project.
     *
     * @param projectDescription A description of project's purpose and context.
     */
    fun saveProjectDescription(projectDescription: String) {
        currentPlan.projectDescription = projectDescription
        handlePlanChange()
    }

    /**
     * Stores a textual overview of what needs to be built.
     *
     * @param projectBrief The project's brief.
     */
    fun saveProjectBrief(projectBrief: String) {
        // Joins a label that a line break split from its colon, keeping any asterisks captured in
        // group 1; for example "Features \n  **:" becomes "Features**:".
        currentPlan.projectBrief = projectBrief.replace(Regex("""\s*\n\s*(\**):"""), "$1:")
        handlePlanChange()
    }

    /**
     * Saves a list of tasks to the plan.
     *
     * @param steps A list of strings, where each string is a JSON object representing a task.
     * @return A success or error message.
     */
    fun savePlanSteps(steps: List<String>): Response {
        // Parsing is all-or-nothing: if any string fails, an error is returned and currentPlan is
        // left unchanged.
        val newPlanSteps: List<PlanStep>
        try {
            newPlanSteps = steps.map {
                Json.decodeFromString(PlanStep.serializer(), it)
            }
        } catch (e: SerializationException) {
            return Response.error("Failed to parse steps from JSON: ${e.message}", ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
        } catch (e: Exception) {
            return Response.error("Failed to parse plan steps: $e: ${e.message}", ToolExecutionStatus.MALFORMATTED_TOOL_CALL)
        }

        // A step keeps its accumulated duration across a replan when the new list has a step with
        // the same id and no duration of its own. Steps absent from the new list are dropped.
        val oldStepsMap = currentPlan.steps.associateBy { it.id }
        for(step in newPlanSteps) {
            val oldStep = oldStepsMap[step.id]
            if (oldStep != null && step.durationMillis == null) {
                step.durationMillis = oldStep.durationMillis
            }
        }

        // The whole step list is replaced, so statuses come only from the new JSON.
        currentPlan.steps = newPlanSteps

        val planFile = handlePlanChange()
        var responseMessage = "Plan saved successfully."

        // A failed write only logs a warning; the response still reports success.
        if (planFile == null) {
            Logger.getInstance(PlanTools::class.java).warn("$responseMessage\n $PLAN_FILE_NAME file was not created/updated.")
        }

        // getNextTask may start a pending step and write the plan again before its result is
        // appended to the reply.
        val nextTaskResponse = this.getNextTask()
        responseMessage +=
            if (nextTaskResponse.executionStatus.isError) {
                "\n Could not fetch next task - error:  ${nextTaskResponse.message}"
            } else {
                "\n Here is the next task ${nextTaskResponse.message}"
            }

       if (StudioBotFlags.getInstance().isNewProjectAgentUiPlanEnabled()) {
           PlanManager.addPlan(sessionId, currentPlan.createUIPlan())
       }
        return Response.success(responseMessage)
    }

    private fun findPlanDirectory(): VirtualFile? {
        // Only the first content root is used; a project with no content roots has no plan
        // directory.
        val projectBaseDir = ProjectRootManager.getInstance(this.project).contentRoots.firstOrNull()
        return projectBaseDir?.findChild(AGENT_DIR_NAME)
    }

    private fun getOrCreatePlanDirectory(): VirtualFile? {
        val projectBaseDir = ProjectRootManager.getInstance(this.project).contentRoots.firstOrNull() ?: return null
        return try {
            // VFS changes must run in a write action. computeAndWait runs the block, waits for it
            // to finish and rethrows its IOException.
            WriteAction.computeAndWait<VirtualFile, IOException> {
                projectBaseDir.findChild(AGENT_DIR_NAME) ?: projectBaseDir.createChildDirectory(this, AGENT_DIR_NAME)
            }
        } catch (ex: IOException) {
            Logger.getInstance(PlanTools::class.java).warn("Failed to create or find $AGENT_DIR_NAME directory", ex)
            null
        }
    }

    @VisibleForTesting
    internal fun updatePlanFile(plan: ProjectPlan = currentPlan): VirtualFile? {
        val agentDir = getOrCreatePlanDirectory() ?: return null
        val markdown = plan.getMarkdown()
        return try {
            WriteAction.computeAndWait<VirtualFile, IOException> {
                // The plan file and the .aiexclude file are written in the same write action. The
                // latter is overwritten to contain only the plan file name.
                val planFile = agentDir.findOrCreateChildData(this, PLAN_FILE_NAME)
                VfsUtil.saveText(planFile, markdown)
                agentDir.findOrCreateChildData(this, ".aiexclude").let { aiExclude ->
                    VfsUtil.saveText(aiExclude, PLAN_FILE_NAME)
                }
                planFile
            }
        } catch (e: IOException) {
            Logger.getInstance(PlanTools::class.java).warn("Failed to write $PLAN_FILE_NAME file", e)
            null
        }
    }

    /**
     * Reloads the plan from the file and syncs it.
     */
    fun reloadPlan(): Response {
        // When loading fails, currentPlan is kept as it was.
        val plan = loadPlan() ?: return Response.error("Failed to load plan, or no plan exists.", ToolExecutionStatus.ERROR_OCCURRED)

        currentPlan = plan
        // Saving right after reloading refreshes the memory note and reopens the file in the
        // editor.
        handlePlanChange()
        return Response.success("Successfully reloaded and synced the plan.")
    }

    /**
     * Fetches the next pending or in-progress task from the plan. If the task is pending, it also updates its status to `in_progress`.
     * @return A success or error message.
     */
    fun getNextTask(): Response {
        if (currentPlan.isEmpty()) {
            return Response.error("No plan saved. Please create and save a plan.", ToolExecutionStatus.ERROR_OCCURRED)
        }

        val nextTask = currentPlan.getNextStep()

        if (nextTask == null) {
            if (StudioBotFlags.getInstance().isNewProjectAgentUiPlanEnabled()) {
                // With no next step, the session's UI plan is cleared.
                PlanManager.clearPlan(sessionId)
            }
            return Response.success("All tasks are complete!")
        }

        var taskStatusChanged = false
        if (nextTask.isPending()) {
            nextTask.startTask()
            taskStatusChanged = true
            if(StudioBotFlags.getInstance().isNewProjectAgentUiPlanEnabled()) {
                PlanManager.updateStepState(sessionId, nextTask.id, PlanStepState.ONGOING)
            }
        }

        // The file is written only when the status changed, so repeated calls on an in-progress
        // step do not rewrite it.
        if (taskStatusChanged) {
            handlePlanChange()
        }

        // Blocked steps that come before the next task are reported so the caller can see what was
        // passed over.
        val blockedTasks =
            currentPlan.steps.takeWhile { it != nextTask }.filter { it.status == TaskStatus.BLOCKED }

        // A further in-progress step is reported only when the first one lies after the first
        // pending step and is not the next task. For statuses [PENDING, PENDING, IN_PROGRESS], the
        // first pending index is 0 and the first in-progress index is 2, so step 2 is added. With
        // no in-progress step that index is -1, which is never greater, so the list stays empty.
        val firstPendingStepIndex = currentPlan.steps.indexOfFirst { it.status == TaskStatus.PENDING }
        val inProgressTasks =
            if (firstPendingStepIndex != -1 && currentPlan.steps.indexOfFirst { it.status == TaskStatus.IN_PROGRESS } > firstPendingStepIndex) {
                listOf(currentPlan.steps[currentPlan.steps.indexOfFirst { it.status == TaskStatus.IN_PROGRESS }])
                    .filter { it != nextTask }
            } else {
                emptyList()
            }

        // The reply is JSON with nextTask and, only when they are non-empty, alsoInProgress and
        // blockedBefore.
        val responseData = mutableMapOf<String, Any>("nextTask" to nextTask)
        if (inProgressTasks.isNotEmpty()) {
            responseData["alsoInProgress"] = inProgressTasks
        }
        if (blockedTasks.isNotEmpty()) {
            responseData["blockedBefore"] = blockedTasks
        }

        return Response.success(Gson().toJson(responseData))
    }

    /**
     * Gets the details of a specific task.
     * @param task_id The ID of the task to retrieve.
     * @return A success or error message.
     */
    fun getTaskDetails(task_id: String): Response {
        if (currentPlan.isEmpty()) {
            return Response.error("No plan saved. Please create and save a plan.", ToolExecutionStatus.ERROR_OCCURRED)
        }

        // Ids are matched exactly; if ids repeat, the first match wins.
        val task = currentPlan.steps.find { it.id == task_id } ?: return Response.error("Task with ID '$task_id' not found.", ToolExecutionStatus.ERROR_OCCURRED)

        return Response.success(Gson().toJson(task))
    }

    /**
     * Updates the detailed status of a specific task.
     * @param task_id The ID of the task to update.
     * @param status The new status of the task (COMPLETED, IN_PROGRESS, or BLOCKED).
     * @param detailed_updates A markdown-formatted string with detailed updates.
     * @return A success or error message.
     */
    fun updateTask(task_id: String, status: TaskStatus, detailed_updates: String): Response {
        if (currentPlan.isEmpty()) {
            return Response.error("No plan saved. Please create and save a plan.", ToolExecutionStatus.ERROR_OCCURRED)
        }

        val task = currentPlan.steps.find { it.id == task_id } ?: return Response.error("Task with ID '$task_id' not found.", ToolExecutionStatus.ERROR_OCCURRED)

        // Time is added only when a step with a known start leaves IN_PROGRESS for COMPLETED or
        // BLOCKED. For example, a start of 1000, a current time of 4000 and 2000 already recorded
        // give 5000. The start is then cleared so the same span is not counted twice.
        if ((status == TaskStatus.COMPLETED || status == TaskStatus.BLOCKED) && task.status == TaskStatus.IN_PROGRESS) {
            task.startTimeMillis?.let {
                val elapsed = System.currentTimeMillis() - it
                task.durationMillis = (task.durationMillis ?: 0L) + elapsed
                task.startTimeMillis = null
            }
        }

        // The new status is set before getNextTask runs, so the next-task lookup sees it.
        task.status = status

        if(StudioBotFlags.getInstance().isNewProjectAgentUiPlanEnabled()) {
            PlanManager.updateStepState(sessionId, task.id, task.status.toUiPlanStepStatus())
        }

        task.detailedUpdates = detailed_updates

        // The next task is always fetched, but only reported when the task was completed
        val contextResponse = getNextTask()
        var responseMessage = "Task $task_id updated successfully."
        if (status == TaskStatus.COMPLETED) {
            responseMessage +=
                if (contextResponse.executionStatus.isError) {
                    "\n Could not fetch next task - error:  ${contextResponse.message}"
                } else "\n Here is the next task ${contextResponse.message}"
        }

        // The save runs after getNextTask, so the detailed updates reach the file even when no
        // step was started.
        handlePlanChange()
        return Response.success(responseMessage)
    }

    /**
     * Builds the UI plan type by copying each step's id, description and mapped status, in order.
     */
    private fun ProjectPlan.createUIPlan(): Plan {
        return Plan(this.steps.map { mlPlanStep ->

            com.google.aiplugin.agents.tools.plan.PlanStep(mlPlanStep.id, mlPlanStep.description, mlPlanStep.status.toUiPlanStepStatus())
        })
    }

    /**
     * BLOCKED is shown as DONE in the UI, the same as COMPLETED.
     */
    private fun TaskStatus.toUiPlanStepStatus() : PlanStepState =
        when(this) {
            TaskStatus.PENDING -> PlanStepState.PLANNED
            TaskStatus.BLOCKED -> PlanStepState.DONE
            TaskStatus.COMPLETED -> PlanStepState.DONE
            TaskStatus.IN_PROGRESS -> PlanStepState.ONGOING
        }

    companion object {
        /**
         * Together these place the plan at .agent/plan.md under the first content root.
         */
        private const val PLAN_FILE_NAME = "plan.md"
        private const val AGENT_DIR_NAME = ".agent"
    }
}
