package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.tools.compile.fast.CompilationResult
import com.android.tools.compile.fast.isSuccess
import com.android.tools.idea.editors.fast.FastPreviewManager
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.rendering.BuildTargetReference
import com.android.tools.idea.uibuilder.scene.getAccessibilityBasedHierarchyParser
import com.android.tools.preview.ComposePreviewElement
import com.android.tools.preview.ComposePreviewElementInstance
import com.android.tools.preview.ParametrizedComposePreviewElementTemplate
import com.android.tools.preview.PreviewDisplaySettings
import com.android.tools.preview.multipreview.ComposePreviewMethod
import com.android.tools.preview.previewAnnotationToPreviewElement
import com.android.tools.rendering.RenderAsyncActionExecutor
import com.google.wireless.android.sdk.stats.RenderToolEvent
import com.intellij.notebook.editor.BackedVirtualFile
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.CompilerModuleExtension
import com.intellij.openapi.roots.OrderEnumerator
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.io.File
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.android.uipreview.ModuleClassLoaderOverlays
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.kotlin.analysis.api.projectStructure.setContextModule
import org.jetbrains.kotlin.idea.base.projectStructure.toKaSourceModuleForProduction
import org.jetbrains.kotlin.idea.core.util.toPsiFile
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.setAnalysisContext

object ComposeInMemoryPreviewRenderer {
  /**
   * The MULTILINE flag lets the pattern find a package line anywhere in the code, not only at the
   * start, and the trailing group accepts an optional semicolon.
   */
  private val PACKAGE_PATTERN = Regex("^\\s*package\\s+[\\w.]+(\\s*;\\s*)?", RegexOption.MULTILINE)

  private val uniqueFileCounter = AtomicLong(0L)

  /**
   * Orchestrates the rendering of all Compose Previews provided dynamically.
   *
   * This function performs an end-to-end pipeline:
   * 1. Resolves the context file and module.
   * 2. Compiles the raw source code into an in-memory PSI file using [FastPreviewManager].
   * 3. Extracts [ComposePreviewElement] instances via bytecode scanning.
   * 4. Renders the extracted preview elements one after another with a transparent background to
   *    support alpha.
   *
   * @param project The current IntelliJ project.
   * @param code The raw LLM-generated source code.
   * @param contextFilePath The path to a real file in the module to borrow package and analysis
   *   context from.
   */
  suspend fun renderPreviews(
      project: Project,
      code: String,
      contextFilePath: String,
  ): List<ComposeRenderer.ComposeRendererResponse> {
    // With the flag off, an empty list is returned rather than an error.
    if (!StudioFlags.COMPOSE_IN_MEMORY_PREVIEW_ENABLED.get()) return emptyList()
    if (project.isDisposed) {
      return listOf(
          ComposeRenderer.ComposeRendererResponse.Error(
              "Project is already disposed.",
              RenderToolEvent.RenderError.ERROR_UNEXPECTED,
          )
      )
    }

    val contextFile =
        resolveContextFile(contextFilePath)
            ?: return listOf(
                ComposeRenderer.ComposeRendererResponse.Error(
                    "Context file not found at path: $contextFilePath",
                    RenderToolEvent.RenderError.ERROR_FILE_NOT_FOUND,
                )
            )
    if (!contextFile.isValid) {
      return listOf(
          ComposeRenderer.ComposeRendererResponse.Error(
              "Context file at $contextFilePath is invalid or deleted.",
              RenderToolEvent.RenderError.ERROR_FILE_NOT_FOUND,
          )
      )
    }

    val module =
        readAction { ModuleUtilCore.findModuleForFile(contextFile, project) }
            ?: return listOf(
                ComposeRenderer.ComposeRendererResponse.Error(
                    "Module not found for context file: $contextFilePath",
                    RenderToolEvent.RenderError.ERROR_MODULE_NOT_FOUND,
                )
            )

    val compilationResult =
        compileInMemorySource(
            project = project,
            module = module,
            code = code,
            contextFile = contextFile,
        )
    if (compilationResult is InMemoryCompilationResult.Failure) {
      return listOf(compilationResult.errorResponse)
    }

    // The cast always succeeds because the sealed result has only two subtypes and Failure has
    // already returned.
    val success = compilationResult as InMemoryCompilationResult.Success
    val psiFile = success.psiFile
    val outputPath = success.outputPath
    val compilationDurationMs = success.durationMs
    // Compilation suspends, so the project can be disposed while it runs; it is checked again
    // before any PSI or module is used.
    if (project.isDisposed) {
      return listOf(
          ComposeRenderer.ComposeRendererResponse.Error(
              "Project was disposed during compilation.",
              RenderToolEvent.RenderError.ERROR_UNEXPECTED,
              compilationDurationMs,
          )
      )
    }

    val overlayDirectory = Path.of(outputPath)
    val previewElements = findPreviewElementsInBytecode(overlayDirectory, psiFile)
    // An empty list is returned both when the code has no preview and when the scan could not find
    // a module.
    if (previewElements.isEmpty()) {
      return listOf(
          ComposeRenderer.ComposeRendererResponse.Error(
              "No @Preview composable functions found in the provided code.",
              RenderToolEvent.RenderError.ERROR_COMPONENT_NOT_FOUND,
              compilationDurationMs,
          )
      )
    }

    // Only the first render asks for a cleared cache, so stale classes from an earlier compilation
    // are dropped once and later previews from the same compilation reuse the cache.
    var shouldClearCache = true
    return previewElements.map { previewElement ->
      val response =
          renderComposablePreview(project, psiFile, module, previewElement, shouldClearCache)
      // Set after the first render so every later preview in this batch renders with
      // forceClearCache false.
      shouldClearCache = false
      response
    }
  }

  /**
   * Prepends the package of the context file to [code] when [code] declares no package itself.
   *
   * The package is only taken from the context file if it is a [KtFile] with a non-blank package.
   *
   * @param project The current IntelliJ project.
   * @param code The raw LLM-generated code.
   * @param contextVirtualFile A real file from the project to borrow context from.
   * @return The prepared source code.
   */
  @RequiresReadLock
  @VisibleForTesting
  internal fun prepareSourceCode(
      project: Project,
      code: String,
      contextVirtualFile: VirtualFile,
  ): String {
    // Code that already declares a package is returned unchanged, so a second package line is
    // never prepended.
    if (PACKAGE_PATTERN.containsMatchIn(code)) {
      return code
    }

    val contextPsiFile = contextVirtualFile.toPsiFile(project) as? KtFile
    // A blank package means the default package, in which case the code is returned unchanged.
    val contextPackage = contextPsiFile?.packageFqName?.asString()?.takeIf { it.isNotBlank() }
    return if (contextPackage != null) {
      "package $contextPackage\n\n$code"
    } else {
      code
    }
  }

  /**
   * Creates a dynamic, in-memory PSI file for the raw source code.
   *
   * This method handles package injection by borrowing the package from the context file if
   * missing. It also performs framework-specific configuration for Kotlin files.
   *
   * @param project The current IntelliJ project.
   * @param module The module context.
   * @param code The raw LLM-generated code.
   * @param contextFile A real file from the project to borrow package/context from.
   * @return The generated [PsiFile], or null if none could be created.
   */
  @VisibleForTesting
  internal suspend fun createInMemoryPsiFile(
      project: Project,
      module: Module,
      code: String,
      contextFile: VirtualFile,
  ): PsiFile? {
    val preparedCode = readAction { prepareSourceCode(project, code, contextFile) }
    // The counter gives every call a distinct name, such as DynamicComposePreview_1.kt and then
    // DynamicComposePreview_2.kt, so concurrent or repeated requests never share a file name.
    val uniqueId = uniqueFileCounter.incrementAndGet()
    val virtualFile =
        InMemoryComposeLightVirtualFile(
            name = "DynamicComposePreview_$uniqueId.kt",
            content = preparedCode,
            origin = contextFile,
        )

    // The module is stored on the virtual file so module lookups on a file that lives outside any
    // content root still resolve to the module.
    virtualFile.putUserData(ModuleUtilCore.KEY_MODULE, module)

    return readAction {
      val psiFile = virtualFile.toPsiFile(project) ?: return@readAction null
      psiFile.putUserData(ModuleUtilCore.KEY_MODULE, module)

      if (psiFile is KtFile) {
        // Kotlin analysis needs an explicit context module and analysis context for a file outside
        // the project tree; without them references to module code would not resolve.
        module.toKaSourceModuleForProduction()?.let { psiFile.setContextModule(it) }
        // The context file may have been deleted after it was resolved, so the analysis context is
        // only attached while it is still valid.
        if (contextFile.isValid) {
          contextFile.toPsiFile(project)?.let { psiFile.setAnalysisContext(it) }
        }
        // The module is also set on the view provider's virtual file, which may not be the same
        // object as the one created above.
        psiFile.viewProvider.virtualFile.putUserData(ModuleUtilCore.KEY_MODULE, module)
      }
      psiFile
    }
  }

  private suspend fun compileInMemorySource(
      project: Project,
      module: Module,
      code: String,
      contextFile: VirtualFile,
  ): InMemoryCompilationResult {
    val psiFile =
        createInMemoryPsiFile(
            project = project,
            module = module,
            code = code,
            contextFile = contextFile,
        ) ?: return InMemoryCompilationResult.Failure(
            ComposeRenderer.ComposeRendererResponse.Error(
                "Failed to get PSI file for generated preview.",
                RenderToolEvent.RenderError.ERROR_FILE_NOT_FOUND,
            )
        )
    val virtualFile = psiFile.virtualFile

    val fastPreviewManager = FastPreviewManager.getInstance(project)
    val buildTargetReference = BuildTargetReference.from(module, virtualFile)
    // The duration covers only the compile request and is attached to the later error responses
    // for reporting.
    val startTime = System.currentTimeMillis()
    val (compileResult, outputPath) =
        fastPreviewManager.compileRequest(psiFile, buildTargetReference)
    val durationMs = System.currentTimeMillis() - startTime

    if (!compileResult.isSuccess) {
      // Only a result that carries a throwable has a message; any other failure falls back to the
      // result's own string form.
      val compilationError =
          (compileResult as? CompilationResult.WithThrowable)?.e?.message
              ?: compileResult.toString()
      return InMemoryCompilationResult.Failure(
          ComposeRenderer.ComposeRendererResponse.Error(
              "The file ${virtualFile.name} failed to compile:\n$compilationError",
              RenderToolEvent.RenderError.ERROR_COMPILATION_FAILED,
              durationMs,
          )
      )
    }

    val overlays = ModuleClassLoaderOverlays.getInstance(buildTargetReference)
    // The compiled output is pushed as a non-persistent overlay so the render class loader picks
    // up the freshly compiled classes ahead of the module's built output.
    overlays.pushNonPersistentOverlayPath(Path.of(outputPath))

    return InMemoryCompilationResult.Success(psiFile, outputPath, durationMs)
  }

  private suspend fun renderComposablePreview(
      project: Project,
      psiFile: PsiFile,
      module: Module,
      previewElement: ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>,
      shouldClearCache: Boolean,
  ): ComposeRenderer.ComposeRendererResponse {
    val transparentPreviewElement =
        previewElement.createDerivedInstance(
            previewElement.displaySettings.copy(background = PreviewDisplaySettings.Background.None),
            previewElement.configuration,
        )

    return ComposeRenderer.render(
        project = project,
        previewElement = transparentPreviewElement,
        psiFile = psiFile,
        module = module,
        shouldClearCache = shouldClearCache,
        showDecorations = false,
        customViewInfoParser = getAccessibilityBasedHierarchyParser(),
        renderTopic = RenderAsyncActionExecutor.RenderingTopic.DYNAMIC_CHAT_RENDER,
    )
  }

  /**
   * Scans the overlay directory for [@Preview] annotated methods.
   *
   * This method reads the class roots of the module to find preview elements in the compiled
   * bytecode of the in-memory PSI file.
   *
   * @param overlayDirectory The directory containing the generated [.class] files.
   * @param psiFile The generated [PsiFile] containing compiled code.
   * @return A list of discovered [ComposePreviewMethod] instances.
   */
  @VisibleForTesting
  internal suspend fun discoverComposePreviewMethods(
      overlayDirectory: Path,
      psiFile: PsiFile,
  ): List<ComposePreviewMethod> {
    val (compilerOutputDirs, classRoots) =
        readAction {
          // When the PSI file or its project is gone, both lists are empty and the scan is left
          // with only the overlay directory.
          if (!psiFile.isValid || psiFile.project.isDisposed) {
            return@readAction emptyList<File>() to emptyList()
          }

          val module =
              ModuleUtilCore.findModuleForPsiElement(psiFile)
                  ?: psiFile.virtualFile?.getUserData(ModuleUtilCore.KEY_MODULE)
                  ?: return@readAction emptyList<File>() to emptyList()

          if (module.isDisposed) return@readAction emptyList<File>() to emptyList()

          val compilerOutputDirs =
              CompilerModuleExtension.getInstance(module)?.let { moduleExtension ->
                listOfNotNull(
                    moduleExtension.compilerOutputPath?.toNioPathOrNull()?.toFile()
                        ?: moduleExtension.compilerOutputUrl?.let { VirtualFileManager.extractPath(it).let(::File) },
                    moduleExtension.compilerOutputPathForTests?.toNioPathOrNull()?.toFile()
                        ?: moduleExtension.compilerOutputUrlForTests?.let {
                          VirtualFileManager.extractPath(it).let(::File)
                        },
                )
              } ?: emptyList()

          // The SDK is excluded, while dependencies are walked recursively, so the scan covers the
          // module's own and transitive class roots.
          val classRoots =
              OrderEnumerator.orderEntries(module).withoutSdk().recursively().classes().roots
                  .map { virtualFile -> VfsUtilCore.virtualToIoFile(VfsUtil.getLocalFile(virtualFile)) }

          compilerOutputDirs to classRoots
        }

    // Bytecode scanning does file IO, so it runs on the IO dispatcher after the read action has
    // released its lock.
    return withContext(Dispatchers.IO) {
      discoverComposePreviewMethodsInBackground(compilerOutputDirs, classRoots, overlayDirectory)
    }
  }

  /**
   * Extracts [ComposePreviewElement] instances from the discovered preview methods.
   *
   * This function converts annotation metadata into actual preview elements that can be rendered by
   * the designer.
   */
  @VisibleForTesting
  internal suspend fun findPreviewElementsInBytecode(
      overlayDirectory: Path,
      psiFile: PsiFile,
  ): List<ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>> {
    val previewMethods = discoverComposePreviewMethods(overlayDirectory, psiFile)
    val allInstances = mutableListOf<ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>>()

    for (composeMethod in previewMethods) {
      // For a method fqn like com.example.FooKt.MyPreview, the short name is MyPreview and serves
      // as the default display name.
      val shortName = composeMethod.method.methodFqn.substringAfterLast('.')
      val annotatedMethod =
          SimpleAnnotatedMethod<SmartPsiElementPointer<PsiElement>>(
              name = shortName,
              qualifiedName = composeMethod.method.methodFqn,
              parameterAnnotations =
                  composeMethod.method.parameters.mapIndexed { idx, paramRep ->
                    "param$idx" to MapAnnotationAttributesProvider(paramRep.annotationParameters)
                  },
          )

      val instances =
          composeMethod.previewAnnotations.asSequence().flatMap { annotationRep ->
            previewAnnotationToPreviewElement(
                annotationAttributesProvider =
                    MapAnnotationAttributesProvider(annotationRep.parameters),
                annotatedMethod = annotatedMethod,
                moduleClasspath = null,
                parametrizedElementProvider = { base, params ->
                  ParametrizedComposePreviewElementTemplate(base, params) { null }
                },
                methodDisplayNameProvider = { if (it.isNullOrEmpty()) shortName else it },
            ).resolve()
          }.toList()
      allInstances.addAll(instances)
    }

    return allInstances
  }

  private fun resolveContextFile(contextFilePath: String): VirtualFile? {
    if (contextFilePath.isBlank()) {
      return null
    }

    return try {
      // The true argument asks the VFS to refresh, so a file created on disk since the last scan
      // is still found.
      VfsUtil.findFile(Paths.get(contextFilePath), true)
    } catch (_: InvalidPathException) {
      null
    }
  }

  private sealed interface InMemoryCompilationResult {
    data class Success(val psiFile: PsiFile, val outputPath: String, val durationMs: Long) :
        InMemoryCompilationResult

    data class Failure(val errorResponse: ComposeRenderer.ComposeRendererResponse.Error) :
        InMemoryCompilationResult
  }

  /** A virtual file that pretends to live inside a real project file. */
  private class InMemoryComposeLightVirtualFile(
      name: String,
      content: String,
      private val origin: VirtualFile,
  ) :
      LightVirtualFile(
          name,
          content,
      ),
      BackedVirtualFile {
    /**
     * Exposing the context file as the origin lets code that unwraps a BackedVirtualFile treat
     * this in-memory file as backed by a real project file.
     */
    override fun getOriginFile(): VirtualFile = origin

    /**
     * Returning the context file's parent places this file in the same directory as a real project
     * file, so lookups by directory resolve as they would for a file beside the context file.
     */
    override fun getParent(): VirtualFile? = origin.parent
  }
}
