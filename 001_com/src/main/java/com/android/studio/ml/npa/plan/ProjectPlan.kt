/*
 * ProjectPlan holds a project description, a brief and an ordered list of steps, and converts
 * between that model and a markdown document. getMarkdown writes headings and bold-labelled
 * bullets that fromMarkdown reads back with regexes, so a change to either format must be mirrored
 * in the other. getNextStep and hasNextStep pick the step to work on, and getSummary renders a
 * shorter progress report. Durations and start times pass through formatDuration and
 * formatTimestamp on output and through parseDuration and parseTimestamp on input.
 */
package com.android.studio.ml.npa.plan

import com.intellij.openapi.diagnostic.Logger
import kotlinx.serialization.Serializable

/**
 * Represents the entire project plan, convertible to and from markdown.
 */
@Serializable
class ProjectPlan(
    var projectDescription: String,
    var projectBrief: String,
    var steps: List<PlanStep>
) {
    /**
     * Checks if the plan has no steps.
     */
    fun isEmpty(): Boolean = steps.isEmpty()

    /**
     * Gets the next step that is ready to be worked on or is already in progress.
     */
    fun getNextStep(): PlanStep? {
        // List order decides, so a PENDING step placed before an IN_PROGRESS one is returned
        // first; for [COMPLETED, PENDING, IN_PROGRESS] the second step is returned.
        return steps.firstOrNull { it.status == TaskStatus.PENDING || it.status == TaskStatus.IN_PROGRESS }
    }

    /**
     * Checks if there is a next step available to be processed.
     */
    fun hasNextStep(): Boolean = getNextStep() != null

    /**
     * Generates a clean summary of the plan for display purposes.
     *
     * @return A formatted string summarizing the plan's current status.
     */
    fun getSummary(): String {
        if (steps.isEmpty()) {
            return "Plan has no steps."
        }

        // Steps up to (but not including) the first pending one
        val completedSteps = steps.takeWhile { it.status != TaskStatus.PENDING }

        // The search covers only the prefix, so an in-progress step that comes after the first
        // pending step is not reported here.
        val inProgressStep = completedSteps.lastOrNull { it.status == TaskStatus.IN_PROGRESS }

        val lastCompletedStep = completedSteps.lastOrNull { it.status == TaskStatus.COMPLETED }

        return buildString {
            appendLine("\uD83D\uDCCB Project Summary")
            appendLine("Project: $projectDescription")
            appendLine("Requirements: $projectBrief")
            appendLine()
            appendLine("Progress so far:")

            completedSteps.forEach { step ->
                appendLine("${step.id} [${step.status}]")
                appendLine(" - Description: ${step.description}")
                appendLine(" - Detailed updates: ${step.detailedUpdates}")
                // acceptanceCriteria is a list, so it prints in list form, such as "[a, b]", and
                // prints "[]" when it is empty.
                appendLine(" - Acceptance criteria: ${step.acceptanceCriteria}")
            }

            appendLine()
            // This counts everything from the first pending step on, whatever its status; for
            // [COMPLETED, PENDING, COMPLETED] it reports 2 remaining.
            appendLine("${steps.size - completedSteps.size} steps remaining.")

            if (lastCompletedStep != null) {
                appendLine("Last completed task: ${lastCompletedStep.id}")
            }

            if (inProgressStep != null) {
                appendLine("Current in progress: ${inProgressStep.id} \u2192 ${inProgressStep.description}")
                if (inProgressStep.detailedUpdates != null) {
                    appendLine("Detailed updates: ${inProgressStep.detailedUpdates}")
                }
                if (inProgressStep.acceptanceCriteria.isNotEmpty()) {
                    appendLine("Acceptance criteria: ${inProgressStep.acceptanceCriteria}")
                }
            }
        }.trimEnd()
    }

    /**
     * Generates a markdown representation of the plan.
     *
     * @return A markdown formatted string that represents this ProjectPlan
     */
    fun getMarkdown(): String {
        return buildString {
            appendLine("# Project Plan")
            appendLine()
            appendLine(projectDescription)
            appendLine()

            appendLine("## Project Brief")
            appendLine()
            appendLine(projectBrief)
            appendLine()

            appendLine("## Implementation Steps")
            // Steps with no duration add zero, and the total line is left out when the sum is 0.
            val totalDurationMillis = steps.sumOf { it.durationMillis ?: 0L }
            if (totalDurationMillis > 0) {
                appendLine("**Total Duration:** ${formatDuration(totalDurationMillis)}")
            }
            appendLine()

            // fromMarkdown splits this header at its first colon, so the id is read back as the
            // text before it, and a description may contain colons.
            steps.forEach { step ->
                appendLine("### ${step.id}: ${step.description}")
                // The enum name is written here and read back with TaskStatus.valueOf, so it must
                // stay an exact constant name.
                appendLine("- **Status:** ${step.status}")

                if (step.detailedUpdates != null) {
                    appendLine("- **Updates:** ${step.detailedUpdates}")
                }

                if (step.acceptanceCriteria.isNotEmpty()) {
                    appendLine("- **Acceptance Criteria:**")
                    step.acceptanceCriteria.forEach { criteria ->
                        appendLine("  - $criteria")
                    }
                }

                step.durationMillis?.let {
                    appendLine("- **Duration:** ${formatDuration(it)}")
                }

                // StartTime is written only for in-progress steps, so other steps come back from
                // fromMarkdown with a null startTimeMillis.
                if (step.status == TaskStatus.IN_PROGRESS) {
                    step.startTimeMillis?.let {
                        appendLine("- **StartTime:** ${formatTimestamp(it)}")
                    }
                }
                appendLine()
            }
        }
    }

    /**
     * Equality compares the description, the brief and the steps list, so it depends on PlanStep's
     * own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProjectPlan) return false
        if (projectDescription != other.projectDescription) return false
        if (projectBrief != other.projectBrief) return false
        if (steps != other.steps) return false
        return true
    }

    override fun hashCode(): Int {
        var result = projectDescription.hashCode()
        result = 31 * result + projectBrief.hashCode()
        result = 31 * result + steps.hashCode()
        return result
    }

    companion object {
        /**
         * Returns null when the three section headings are not found, or when any exception
         * escapes parsing. An unknown status name makes valueOf throw, and that discards the whole
         * plan.
         */
        fun fromMarkdown(content: String): ProjectPlan? {
            try {
                // Lazy groups make the description end at the first "## Project Brief" and the
                // brief end at the first "## Implementation Steps"; everything after that is step
                // content.
                val mainPattern = Regex(
                    """#\s*Project Plan\s*(.*?)\s*##\s*Project Brief\s*(.*?)\s*##\s*Implementation Steps\s*(.*)""",
                    setOf(RegexOption.DOT_MATCHES_ALL)
                )
                val mainMatch = mainPattern.find(content.trim()) ?: return null
                val (projectDescription, projectBrief, stepsContent) = mainMatch.destructured

                // Each step runs from its "###" header line up to the next line that begins with
                // "###", or to the end of the input.
                val stepPattern = Regex(
                    """###\s*(.*?)\n(.*?)(?=\n###|${'$'})""",
                    setOf(RegexOption.DOT_MATCHES_ALL)
                )
                val steps = stepPattern.findAll(stepsContent).mapNotNull { stepMatch ->
                    val header = stepMatch.groupValues[1].trim()
                    val details = stepMatch.groupValues[2].trim()
                    // A header without a colon drops the step without logging; limit = 2 keeps
                    // later colons in the description.
                    val (id, description) = header.split(":", limit = 2).map { it.trim() }.takeIf { it.size >= 2 } ?: return@mapNotNull null

                    val statusRegex = Regex("""-\s*\*\*Status:\*\*\s*(.*)""")
                    // Updates run to the next top-level bullet, so multi-line updates stay whole.
                    val updatesRegex = Regex("""-\s*\*\*Updates:\*\*\s*(.*?)(?=\n-\s*\*\*|\z)""", RegexOption.DOT_MATCHES_ALL)
                    val durationRegex = Regex("""-\s*\*\*Duration:\*\*\s*(.*)""")
                    val startTimeRegex = Regex("""-\s*\*\*StartTime:\*\*\s*(.*)""")

                    // The block is the run of indented "-" lines after the heading. It stops at
                    // the first line that is not indented or that is an indented Duration, Status,
                    // Updates or StartTime field.
                    val acceptanceCriteriaRegex = Regex("""-\s*\*\*Acceptance Criteria:\*\*\s*\n((?:[ \t]+-(?![ \t]*\*\*(?:Duration|Status|Updates|StartTime):).*\n?)*)""")

                    val status = statusRegex.find(details)?.groupValues?.get(1)?.trim()
                    val updates = updatesRegex.find(details)?.groupValues?.get(1)?.trim()
                    val durationString = durationRegex.find(details)?.groupValues?.get(1)?.trim()
                    val startTimeString = startTimeRegex.find(details)?.groupValues?.get(1)?.trim()
                    // Each line loses its leading dash and whitespace, and blank lines are
                    // skipped; with no criteria block the list is empty.
                    val acceptanceCriteria = acceptanceCriteriaRegex.find(details)?.groupValues?.get(1)?.trim()
                        ?.lines()?.mapNotNull { it.trim().removePrefix("-").trim().takeIf { c -> c.isNotEmpty() } } ?: emptyList()

                    val durationMillis = durationString?.let { parseDuration(it) }
                    val startTimeMillis = startTimeString?.let { parseTimestamp(it) }

                    // Status is the only required field, while every other field may be null or
                    // empty.
                    if (status != null) {
                        PlanStep(
                            id = id,
                            description = description,
                            status = TaskStatus.valueOf(status),
                            detailedUpdates = updates,
                            acceptanceCriteria = acceptanceCriteria,
                            startTimeMillis = startTimeMillis,
                            durationMillis = durationMillis
                        )
                    } else {
                        Logger.getInstance(Companion::class.java)
                            .warn("Failed to parse step, missing fields. Details: ID: $id, Header: $header")
                        null
                    }
                }.toList()

                return ProjectPlan(
                    projectDescription = projectDescription.trim(),
                    projectBrief = projectBrief.trim(),
                    steps = steps
                )
            } catch (e: Exception) {
                // Any failure inside parsing returns null for the whole document rather than a
                // partial plan.
                Logger.getInstance(Companion::class.java)
                    .warn("Failed to parse markdown content into a ProjectPlan", e)
                return null
            }
        }
    }
}
