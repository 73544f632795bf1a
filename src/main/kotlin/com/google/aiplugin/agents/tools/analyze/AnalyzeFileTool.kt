/*
 * Implements analyze_file, which reports the parser errors of one project file. The handler
 * resolves the path once, and its permission request asks to read the file. run records the
 * resolved path, refuses excluded, missing or folder paths, and asks the readiness providers
 * whether analysis can go ahead. It then collects the PSI error elements under a read action. Each
 * error becomes a CriticIssue with a line counted from 1, and the issues are written one per line
 * into the response.
 */
package com.google.aiplugin.agents.tools.analyze

import com.google.aiplugin.agents.tools.exclusionError
import com.google.aiplugin.agents.tools.filePermissionRequest
import com.google.aiplugin.agents.tools.resolveFile
import com.google.studiobot.agentsdk.permissions.FilePermission
import com.google.studiobot.agentsdk.permissions.PermissionRequest
import com.google.studiobot.agentsdk.tools.CriticIssue
import com.google.studiobot.agentsdk.tools.CriticSeverity
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import com.google.studiobot.agentsdk.trajectory.MutableToolCallStep
import com.google.studiobot.agentsdk.trajectory.Trajectory
import com.google.studiobot.datamodel.tools.Response
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data class AnalyzeFileArgs(@ToolArgument("The path of the file: absolute, or relative to the project root.") val absolutePath: String)

/**
 * The card's text uses only the file name. The path is replaced by the resolved one once run
 * starts.
 */
@Serializable
data class AnalyzePayload(override val args: AnalyzeFileArgs) : ToolCallPayload<AnalyzeFileArgs> {
  override val icon = null

  override val runningDisplayText: String
    get() = "Analyzing ${File(args.absolutePath).name}"

  override val completedDisplayText: String
    get() = "Analyzed ${File(args.absolutePath).name}"
}

@ToolDescription(
  summary = "Checks a source file of the project for errors, such as syntax errors.",
  instructions = "Analyze a file after changing it, and fix the errors it reports.",
  examples = ["analyze_file(absolutePath = \"app/src/main/java/com/example/MainActivity.kt\")"],
)
@ToolResult("The errors found, one a line with its line number, or that none were found.")
class AnalyzeFileTool : Tool<AnalyzeFileArgs> {
  override val name: String = "analyze_file"
  override val isReadOnly: Boolean = true
  override val serializationId: String = "AnalyzePayload_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<AnalyzeFileArgs>>
    get() = AnalyzePayload.serializer()

  override fun createHandler(context: ToolContext, args: AnalyzeFileArgs): ToolHandler =
    object : ToolHandler {
      // Resolved once, so the permission request and run act on the same file.
      private val file = context.resolveFile(args.absolutePath)

      override suspend fun getPermissionRequest(): PermissionRequest? = context.filePermissionRequest(file, FilePermission.Operation.READ)

      override suspend fun run(step: MutableToolCallStep, trajectory: Trajectory) {
        // Records the absolute path; for example, app/Main.kt becomes /p/app/Main.kt when the
        // project is in /p.
        step.updatePayload(AnalyzePayload(args.copy(absolutePath = file.path)))
        // Needed although getPermissionRequest already looked: it returns null for an excluded
        // file, which means nothing to ask, not a refusal.
        context.exclusionError(file)?.let { step.setResponse(it); return }
        val virtualFile = LocalFileSystem.getInstance().findFileByIoFile(file)
        if (virtualFile == null || virtualFile.isDirectory) {
          step.setResponse(Response.error("No such file: ${args.absolutePath}", ToolExecutionStatus.ERR_FILE_NOT_FOUND))
          return
        }
        // Checked before touching PSI. The first provider's reason becomes the error, such as a
        // sync in progress.
        FileCriticReadinessProvider.checkReadiness(context.project, virtualFile)?.let {
          step.setResponse(Response.error("Cannot analyze ${file.name} now: ${it.message}", ToolExecutionStatus.ERROR_OCCURRED))
          return
        }
        // PSI is read under a read action. A null result means the file has no PSI, which becomes
        // the not-a-source-file error below.
        val issues =
          readAction {
            val psiFile = PsiManager.getInstance(context.project).findFile(virtualFile) ?: return@readAction null
            val document = FileDocumentManager.getInstance().getDocument(virtualFile)
            // Only PsiErrorElement nodes are collected, which the parser leaves where text does
            // not parse. Semantic problems such as unresolved names are therefore not reported.
            PsiTreeUtil.collectElementsOfType(psiFile, PsiErrorElement::class.java).map {
              CriticIssue(CriticSeverity.ERROR, document?.getLineNumber(it.textOffset)?.plus(1) ?: 0, it.errorDescription)
            }
          }
        step.setResponse(
          when {
            issues == null -> Response.error("${file.name} is not a source file that can be analyzed.", ToolExecutionStatus.ERR_FILE_INACCESSIBLE)
            issues.isEmpty() -> Response.success("No errors found in ${file.name}.")
            else -> Response.success(issues.joinToString("\n") { "Line ${it.line}: ${it.severity.name.lowercase()}: ${it.description}" })
          }
        )
      }
    }
}
