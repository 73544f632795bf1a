/*
 * Compiles a Kotlin source string in memory against a project module and renders the named
 * composables from it as preview images. renderPreviews checks the feature flag and project state,
 * then resolves the context file and its module. compileInMemorySource adds a package if one is
 * missing, wraps the code in a light virtual file tied to that module, and compiles it through
 * FastPreviewManager. It then pushes the compiled output as a class loader overlay, and each
 * composable name is looked up in the resulting PSI file and rendered with a transparent
 * background. A shared atomic counter gives each generated file a distinct name.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.studio.ml.designer.compose.preview.agents.tools.ComposeRenderer.ComposeRendererResponse
import com.android.tools.compile.fast.CompilationResult
import com.android.tools.compile.fast.isSuccess
import com.android.tools.idea.editors.fast.FastPreviewManager
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.rendering.BuildTargetReference
import com.android.tools.preview.PreviewDisplaySettings
import com.android.tools.rendering.RenderAsyncActionExecutor
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError
import com.intellij.notebook.editor.BackedVirtualFile
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicLong
import org.jetbrains.android.uipreview.ModuleClassLoaderOverlays
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.kotlin.idea.core.util.toPsiFile
import org.jetbrains.kotlin.psi.KtFile

/**
 * Handles the rendering of Jetpack Compose previews from dynamically provided source code
 * strings in memory.
 */
@Suppress("ForegroundThreadAllocation")
object ComposeInMemoryPreviewRenderer {

  /**
   * Matches a package declaration at the start of any line, because MULTILINE lets ^ match after
   * each newline. Leading whitespace and a trailing semicolon are allowed, so "  package com.foo;"
   * counts as a match.
   */
  private val PACKAGE_PATTERN = Regex("^\\s*package\\s+[\\w.]+(\\s*;\\s*)?", RegexOption.MULTILINE)

  /**
   * Incremented once per compilation so each light file gets a fresh name: the first call produces
   * DynamicComposePreview_1.kt, the next DynamicComposePreview_2.kt. The atomic increment keeps
   * names distinct across concurrent calls.
   */
  private val uniqueFileCounter = AtomicLong(0)

  /**
   * Renders preview components in memory from a source code string. If the code lacks a package
   * declaration, it dynamically infers the package name from the specified [contextFilePath] to ensure
   * accurate resolution of cross-file references.
   *
   * @param project The project context.
   * @param code The raw Kotlin source code snippet.
   * @param composableNames The target functions to render.
   * @param contextFilePath The absolute file path representing the active project context.
   */
  suspend fun renderPreviews(
    project: Project,
    code: String,
    composableNames: List<String>,
    contextFilePath: String,
  ): List<ComposeRendererResponse> {
    // When the flag is off, the caller gets an empty list, with no error response.
    if (!StudioFlags.COMPOSE_IN_MEMORY_PREVIEW_ENABLED.get()) return emptyList()

    if (project.isDisposed) {
      return listOf(
        ComposeRendererResponse.Error(
          message = "Project is already disposed.",
          errorType = RenderError.ERROR_UNEXPECTED,
        )
      )
    }

    val contextFile =
      resolveContextFile(contextFilePath)
        ?: return listOf(
          ComposeRendererResponse.Error(
            message = "Context file not found at path: $contextFilePath",
            errorType = RenderError.ERROR_FILE_NOT_FOUND,
          )
        )

    if (!contextFile.isValid) {
      return listOf(
        ComposeRendererResponse.Error(
          message = "Context file at $contextFilePath is invalid or deleted.",
          errorType = RenderError.ERROR_FILE_NOT_FOUND,
        )
      )
    }

    // Module lookup reads project model state, so it runs inside readAction.
    val module =
      readAction { ModuleUtilCore.findModuleForFile(contextFile, project) }
        ?: return listOf(
          ComposeRendererResponse.Error(
            message = "Module not found for context file: $contextFilePath",
            errorType = RenderError.ERROR_MODULE_NOT_FOUND,
          )
        )

    val compilationResult = compileInMemorySource(project, module, code, contextFile)
    // A Success is destructured into its PSI file and duration. A Failure ends the call with its
    // error as the only element.
    val (psiFile, compilationDurationMs) =
      when (compilationResult) {
        is InMemoryCompilationResult.Success -> compilationResult
        is InMemoryCompilationResult.Failure -> return listOf(compilationResult.errorResponse)
      }

    // Checked again because compilation suspends and the project may close meanwhile. This error
    // still reports how long compilation took.
    if (project.isDisposed) {
      return listOf(
        ComposeRendererResponse.Error(
          message = "Project was disposed during compilation.",
          errorType = RenderError.ERROR_UNEXPECTED,
          compilationDurationMs = compilationDurationMs,
        )
      )
    }

    // Yields one response per name, in input order. A name that fails to resolve gets its own
    // Error without stopping the others, and an empty name list yields an empty result.
    return composableNames.map { composableName ->
      renderComposablePreview(project, psiFile, module, composableName, compilationDurationMs)
    }
  }

  private sealed interface InMemoryCompilationResult {
    data class Success(val psiFile: PsiFile, val durationMs: Long) : InMemoryCompilationResult

    data class Failure(val errorResponse: ComposeRendererResponse.Error) :
      InMemoryCompilationResult
  }

  /**
   * Returns null for a blank or malformed path, or when the file system has no such file. The true
   * argument allows a VFS refresh, so files written to disk but not yet indexed can still be
   * found.
   */
  private fun resolveContextFile(contextFilePath: String): VirtualFile? {
    if (contextFilePath.isBlank()) return null
    return try {
      val path: Path = Paths.get(contextFilePath)
      VfsUtil.findFile(path, true)
    } catch (_: InvalidPathException) {
      null
    }
  }

  @VisibleForTesting
  @RequiresReadLock
  internal fun prepareSourceCode(
    project: Project,
    code: String,
    contextVirtualFile: VirtualFile,
  ): String {
    // Code that already declares a package is returned unchanged.
    if (PACKAGE_PATTERN.containsMatchIn(code)) return code
    val contextPsiFile = contextVirtualFile.toPsiFile(project) as? KtFile
    // A non-Kotlin context file or one in the default package gives null here, so the code is
    // returned as is. A context in com.example instead gives "package com.example\n\n" followed by
    // the code.
    val contextPackage = contextPsiFile?.packageFqName?.asString()?.takeIf(String::isNotBlank)

    return contextPackage?.let { "package $it\n\n$code" } ?: code
  }

  private suspend fun compileInMemorySource(
    project: Project,
    module: Module,
    code: String,
    contextFile: VirtualFile,
  ): InMemoryCompilationResult {
    // readAction provides the read lock that prepareSourceCode requires.
    val preparedCode = readAction { prepareSourceCode(project, code, contextFile) }

    val uniqueId = uniqueFileCounter.incrementAndGet()
    val lightFile =
      InMemoryComposeLightVirtualFile("DynamicComposePreview_$uniqueId.kt", preparedCode, contextFile)
    // Attaching the module lets module lookups on this light file, which exists only in memory,
    // resolve to the context file's module.
    lightFile.putUserData(ModuleUtilCore.KEY_MODULE, module)

    val psiFile =
      readAction { lightFile.toPsiFile(project) }
        ?: return InMemoryCompilationResult.Failure(
          ComposeRendererResponse.Error(
            message = "Failed to get PSI file for generated preview.",
            errorType = RenderError.ERROR_FILE_NOT_FOUND,
          )
        )

    val fastPreviewManager = FastPreviewManager.getInstance(project)
    val buildTargetReference = BuildTargetReference.from(module, lightFile)

    val startCompileTime = System.currentTimeMillis()
    val (result, outputPath) = fastPreviewManager.compileRequest(psiFile, buildTargetReference)
    // The duration covers only the compileRequest call, not PSI creation or rendering.
    val compilationDurationMs = System.currentTimeMillis() - startCompileTime

    if (!result.isSuccess()) {
      val compilationError =
        when (result) {
          is CompilationResult.WithThrowable -> result.e?.message ?: result.toString()
          else -> result.toString()
        }
      return InMemoryCompilationResult.Failure(
        ComposeRendererResponse.Error(
          message = "The file ${lightFile.name} failed to compile:\n$compilationError",
          errorType = RenderError.ERROR_COMPILATION_FAILED,
          compilationDurationMs = compilationDurationMs,
        )
      )
    }

    val overlays = ModuleClassLoaderOverlays.getInstance(buildTargetReference)
    // Pushing the output directory as an overlay lets the build target's class loader load the
    // freshly compiled classes. It happens only after a successful compile and before any
    // rendering.
    overlays.pushNonPersistentOverlayPath(Path.of(outputPath))

    return InMemoryCompilationResult.Success(psiFile, compilationDurationMs)
  }

  private suspend fun renderComposablePreview(
    project: Project,
    psiFile: PsiFile,
    module: Module,
    composableName: String,
    compilationDurationMs: Long,
  ): ComposeRendererResponse {
    // The composable name is passed as the method FQN. If no match is found, the error is returned
    // for this name only.
    val previewElement =
      ComposeRenderer.findPreviewElement(
        file = psiFile,
        project = project,
        methodFqn = composableName,
        applyPreviewParamInjections = true,
      )
        ?: return ComposeRendererResponse.Error(
          message = "Failed to find preview element $composableName.",
          errorType = RenderError.ERROR_COMPONENT_NOT_FOUND,
          compilationDurationMs = compilationDurationMs,
        )

    // Copies the display settings with the background set to None, keeping the original
    // configuration.
    val transparentPreviewElement =
      previewElement.createDerivedInstance(
        previewElement.displaySettings.copy(background = PreviewDisplaySettings.Background.None),
        previewElement.configuration,
      )

    // Parameter injections were requested during lookup, so render is told not to apply them.
    return ComposeRenderer.render(
      project = project,
      transparentPreviewElement,
      psiFile,
      module = module,
      applyPreviewParamInjections = false,
      includeSnapshotInfo = false,
      saveSnapshots = false,
      bypassRendering = null,
      renderingTopic = RenderAsyncActionExecutor.RenderingTopic.DYNAMIC_CHAT_RENDER,
    )
  }

  /** Custom Light Virtual File wrapper that preserves the logical link to its holding container. */
  private class InMemoryComposeLightVirtualFile(
    name: String,
    content: String,
    private val origin: VirtualFile,
  ) : LightVirtualFile(name, content), BackedVirtualFile {
    /**
     * Code that follows BackedVirtualFile to an origin reaches the real context file instead of
     * the in-memory copy.
     */
    override fun getOriginFile(): VirtualFile = origin
  }
}
