package com.android.studio.ml.designer.compose.preview.agents

import com.android.tools.idea.common.error.Issue
import com.android.tools.idea.studiobot.Blob
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.intellij.openapi.vfs.VirtualFile

/**
 * Explicit skill invocation interface for the Compose Preview.
 *
 * Each method invokes a different agent skill.
 */
interface ComposePreviewSkillInvoker {
    /**
     * Invokes the skill that modifies a layout to match a target image.
     *
     * @param targetImage The target image to match
     */
    fun invokeMatchUiToTargetImage(targetImage: Blob)

    /**
     * Invokes the skill that changes the UI according to a natural-language query.
     *
     * @param userQuery The user's change request (e.g., "Swap Switch for Checkbox").
     */
    fun invokeChangeUi(userQuery: String)

    /**
     * Invokes the skill that reverse-engineers a Compose screen from a screenshot.
     *
     * @param targetImage The screenshot to reverse-engineer as Compose code
     * @param sourceFile The currently open source file (nullable if no file open)
     * @param usesCompose true if the project is a Compose project
     */
    fun invokeScreenToCode(targetImage: Blob, sourceFile: VirtualFile?, usesCompose: Boolean)
    /**
     * Invokes the skill that fixes visual lint issues on the canvas.
     *
     * @param composableName The name of the composable currently being previewed.
     * @param filePath The absolute path to the source Kotlin file.
     * @param initialVisualLintIssues The [VisualLintRenderIssue]s to focus on initially.
     */
    fun invokeFixVisualLintIssues(
        composableName: String,
        filePath: String,
        initialVisualLintIssues: List<VisualLintRenderIssue>
    )

    /**
     * Invokes the skill that fixes the given render issues.
     */
    fun invokeFixRenderIssues(issues: List<Issue>)

    /**
     * Invokes the skill that generates Compose previews for the named composable functions in
     * sourceFile.
     */
    fun invokeGenerateComposePreview(
        sourceFile: VirtualFile,
        composableFunctionNames: List<String>,
    )
}
