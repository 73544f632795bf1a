/*
 * Renders one Compose preview and turns the outcome into a success or error response. The
 * name-based render resolves the PSI file and module inside read actions and finds the preview
 * instance by composable name and index. It then hands off to the instance-based render, which can
 * fast-compile the file and push the output onto the module's class loader overlays before it
 * creates the render future. That render waits up to one minute and triages logged errors into
 * RenderIssue lists. Error.toUserFacingMessage later folds those issues into readable text.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.compile.fast.CompilationResult
import com.android.tools.compile.fast.isSuccess
import com.android.tools.configurations.Configuration
import com.android.tools.idea.common.model.NlModel
import com.android.tools.idea.compose.preview.AnnotationFilePreviewElementFinder
import com.android.tools.idea.compose.preview.ComposeAdapterLightVirtualFile
import com.android.tools.idea.editors.fast.FastPreviewManager
import com.android.tools.idea.preview.rendering.createRenderResultFuture
import com.android.tools.idea.rendering.AndroidBuildTargetReference
import com.android.tools.idea.rendering.BuildTargetReference
import com.android.tools.idea.rendering.RenderUtils
import com.android.tools.idea.rendering.errors.ComposeRenderErrorContributor
import com.android.tools.idea.rendering.isSuccess as isRenderSuccess
import com.android.tools.idea.uibuilder.model.NlComponentRegistrar
import com.android.tools.idea.util.androidFacet
import com.android.tools.preview.ComposePreviewElement
import com.android.tools.preview.ComposePreviewElementInstance
import com.android.tools.preview.applyTo
import com.android.tools.rendering.ProblemSeverity
import com.android.tools.rendering.RenderAsyncActionExecutor
import com.android.tools.rendering.RenderResult
import com.android.tools.rendering.SemanticsNode
import com.google.wireless.android.sdk.stats.RenderToolEvent
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError.ERROR_COMPILATION_FAILED
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError.ERROR_COMPONENT_NOT_FOUND
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError.ERROR_FILE_NOT_FOUND
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError.ERROR_MODULE_NOT_FOUND
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError.ERROR_RENDER_FAILED
import com.google.wireless.android.sdk.stats.RenderToolEvent.RenderError.UNKNOWN_RENDER_ERROR
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.util.ExceptionUtil
import com.intellij.util.concurrency.annotations.RequiresReadLock
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.jetbrains.android.facet.AndroidFacet
import org.jetbrains.android.uipreview.ModuleClassLoaderOverlays
import org.jetbrains.kotlin.fileClasses.JvmFileClassUtil
import org.jetbrains.kotlin.idea.base.util.GenericPsiUtils
import org.jetbrains.kotlin.idea.core.util.toPsiFile
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.tail
import org.jetbrains.kotlin.psi.KtFile

object ComposeRenderer {
    /*
     * Renders the preview [composableName] at [previewIndex] from [virtualFile] and returns the [ComposeRendererResponse] representing the result of the rendering.
     * If [shouldCompileFile] is true, the file is compiled and the class overlay updated before rendering.
     * If [shouldClearCache] is true, the render cache is cleared before rendering.
     * If [useLayoutScanner] is true, the layout scanner is used during rendering.
     * If [showDecorations] is true, the preview decorations are shown.
     * If [useTransparentBackground] is true, the preview background would be transparent.
     * If [customViewInfoParser] is provided, the custom view info parser is used to parse the view info.
     * If [nlModelConsumer] is provided, it will be called with the NlModel used for rendering.
     * If [renderTopic] is provided, the render topic is used for the render job
     */
    suspend fun render(
        project: Project,
        composableName: String,
        virtualFile: VirtualFile,
        shouldCompileFile: Boolean = false,
        shouldClearCache: Boolean = true,
        useLayoutScanner: Boolean = false,
        showDecorations: Boolean = false,
        useTransparentBackground: Boolean = false,
        customViewInfoParser: ((Any?) -> List<ViewInfo>)? = null,
        nlModelConsumer: ((NlModel) -> Unit)? = null,
        renderTopic: RenderAsyncActionExecutor.RenderingTopic = RenderAsyncActionExecutor.RenderingTopic.NOT_SPECIFIED,
        previewIndex: Int = 0,
    ): ComposeRendererResponse {
        // toPsiFile runs inside a read action; a null PSI file ends the call with a file-not-found
        // error.
        val psiFile = readAction { virtualFile.toPsiFile(project) }
            ?: return ComposeRendererResponse.Error("Failed to get PSI file.", ERROR_FILE_NOT_FOUND)
        val module = readAction {
            // A disposed project or an invalid PSI file yields null here instead of throwing,
            // which becomes a module-not-found error.
            if (project.isDisposed || !psiFile.isValid) null else GenericPsiUtils.getModule(psiFile)
        }
            ?: return ComposeRendererResponse.Error("Failed to get module.", ERROR_MODULE_NOT_FOUND)

        // previewIndex is not passed on, because the element found here is already the chosen
        // instance.
        psiFile.findPreviewElement(project, composableName, previewIndex)?.let { previewElement ->
            return render(
                project,
                previewElement,
                psiFile,
                module,
                shouldCompileFile,
                shouldClearCache,
                useLayoutScanner,
                showDecorations,
                useTransparentBackground,
                customViewInfoParser,
                nlModelConsumer,
                renderTopic
            )
        }
        // previewNotFoundMessage tells a bad index apart from an unknown composable name when it
        // builds this text.
        return ComposeRendererResponse.Error(
            previewNotFoundMessage(psiFile, project, composableName, previewIndex),
            ERROR_COMPONENT_NOT_FOUND,
        )
    }

    /**
     * Renders an already resolved preview instance, with the same options as the name-based
     * render. The steps run in order: facet check, optional compile and overlay push, render with
     * a one-minute wait, logger error triage, then a success or failure response.
     */
    suspend fun render(
        project: Project,
        previewElement: ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>,
        psiFile: PsiFile,
        module: Module,
        shouldCompileFile: Boolean = false,
        shouldClearCache: Boolean = true,
        useLayoutScanner: Boolean = false,
        showDecorations: Boolean = false,
        useTransparentBackground: Boolean = false,
        customViewInfoParser: ((Any?) -> List<ViewInfo>)? = null,
        nlModelConsumer: ((NlModel) -> Unit)? = null,
        renderTopic: RenderAsyncActionExecutor.RenderingTopic = RenderAsyncActionExecutor.RenderingTopic.NOT_SPECIFIED,
    ): ComposeRendererResponse {
        val displayName = previewElement.displaySettings.name

        // A module without an Android facet returns before any compile or render, with the
        // compilation-failed status.
        val androidFacet = module.androidFacet ?: return ComposeRendererResponse.Error(
            "Failed to obtain RenderResult.",
            ERROR_COMPILATION_FAILED,
            displayName = displayName
        )
        // Stays 0 when no compile is requested, so both response types then report 0.
        var compilationDurationMs = 0L

        if (shouldCompileFile) {
            val fastPreviewManager = FastPreviewManager.getInstance(project)
            val buildTargetReference = BuildTargetReference.from(module, psiFile.virtualFile)
            // Only the compileRequest call is timed, using wall-clock milliseconds.
            val prevTime = System.currentTimeMillis()
            val (compileResult, outputPath) = fastPreviewManager.compileRequest(psiFile, buildTargetReference)
            compilationDurationMs = System.currentTimeMillis() - prevTime

            // The message uses the throwable's message when the result carries one, and otherwise
            // the result's toString.
            if (!compileResult.isSuccess) {
                return ComposeRendererResponse.Error(
                    "The file ${psiFile.name} failed to compile:\n${(compileResult as? CompilationResult.WithThrowable)?.e?.message
                        ?: compileResult.toString()}",
                    ERROR_COMPILATION_FAILED,
                    compilationDurationMs,
                    displayName
                )
            }

            val classLoaderManger = ModuleClassLoaderOverlays.getInstance(buildTargetReference)

            // Dynamic chat renders push the output as a non-persistent overlay; every other topic
            // pushes a persistent one. Either push happens before the render future is created.
            when (renderTopic) {
                RenderAsyncActionExecutor.RenderingTopic.DYNAMIC_CHAT_RENDER -> {
                    classLoaderManger.pushNonPersistentOverlayPath(Path.of(outputPath))
                }

                else -> {
                    classLoaderManger.pushOverlayPath(Path.of(outputPath))
                }
            }
        }

        // Indexing the future with (1, MINUTES) is CompletableFuture.get with a timeout: the
        // coroutine blocks for up to one minute, and a longer render throws TimeoutException out
        // of this method. A null result maps to a render-failed error.
        val result = getRenderResultFuture(
            project,
            previewElement,
            androidFacet,
            psiFile.virtualFile,
            shouldClearCache,
            useLayoutScanner,
            showDecorations,
            useTransparentBackground,
            customViewInfoParser,
            nlModelConsumer,
            renderTopic
        )[1, TimeUnit.MINUTES]
            ?: return ComposeRendererResponse.Error(
                "Failed to obtain RenderResult.",
                ERROR_RENDER_FAILED,
                compilationDurationMs,
                displayName
            )
        // Triage order: errors reported by ComposeRenderErrorContributor come first, then a
        // missing ComposeViewAdapter class, then the first logged error with a throwable. If none
        // of these match, control falls through to the success check below.
        if (result.logger.hasErrors()) {
            val composeErrors = ComposeRenderErrorContributor.reportComposeErrors(result.logger)
            if (composeErrors.any()) {
                // Each compose error becomes one RenderIssue, with a hint only when the error has
                // a throwable.
                val renderIssues = composeErrors.mapNotNull {
                    RenderIssue(
                        summary = it.summary,
                        hint = it.throwable?.let { throwable -> ComposeRenderErrorContributor.getHint(throwable) },
                        throwable = it.throwable
                    )
                }
                // Each error contributes its summary, HTML content, stack trace and an optional
                // hint block, and the blocks are separated by blank lines.
                val detailedError = composeErrors.joinToString(separator = "\n\n") { composeError ->
                    val stack = composeError.throwable?.stackTraceToString() ?: ""

                    val hint = composeError.throwable?.let { ComposeRenderErrorContributor.getHint(it) }
                        ?.let { "\nHint:\n$it" }
                        ?: ""

                    "${composeError.summary}\n" +
                            "${composeError.htmlContent}\n" +
                            "$stack$hint"
                }

                return ComposeRendererResponse.Error(
                    "Preview has Render Errors:\n$detailedError",
                    ERROR_RENDER_FAILED,
                    compilationDurationMs,
                    displayName,
                    renderIssues
                )
            } else if (result.logger.missingClasses.contains("androidx.compose.ui.tooling.ComposeViewAdapter")) {
                return ComposeRendererResponse.Error(
                    "Missing ComposeViewAdapter unable to render", ERROR_RENDER_FAILED, compilationDurationMs, displayName,
                    listOf(
                        RenderIssue("Missing ComposeViewAdapter unable to render")
                    )
                )
            }
            // We got an error to display during render that was not reported by ComposeRenderErrorContributor.
            // Fallback to reporting the first exception in logger.messages
            result.logger.messages.firstOrNull {
                // Only ERROR-severity messages that carry a throwable qualify; warnings and
                // throwable-less errors are skipped.
                it.severity == ProblemSeverity.ERROR && it.throwable != null
            }?.let {
                // The summary is the toString of the throwable after
                // unwrapIfInvocationTargetException, with a generic text when that chain gives
                // null.
                val exceptionMessage = it.throwable?.let(ComposeRenderErrorContributor::unwrapIfInvocationTargetException)?.toString()
                    ?: "Preview has Render Errors"
                val renderIssues =
                    RenderIssue(
                        summary = exceptionMessage,
                        hint = it.throwable?.let { throwable -> ComposeRenderErrorContributor.getHint(throwable) },
                        throwable = it.throwable
                    )
                return ComposeRendererResponse.Error(
                    "Preview has Render Errors:\n${it.throwable?.stackTraceToString()}",
                    ERROR_RENDER_FAILED,
                    compilationDurationMs,
                    displayName,
                    listOf(renderIssues)
                )
            }
        }

        // isRound comes from the render context's configured device, and is false when any link in
        // that chain is null.
        return if (result.isRenderSuccess) {
            ComposeRendererResponse.Success(
                "Successfully rendered ${previewElement.methodFqn}",
                result,
                compilationDurationMs,
                result.renderContext?.configuration?.device?.isScreenRound ?: false,
                displayName
            )
        } else {
            // This branch covers a failed render with no qualifying logged error, so it falls back
            // to the render result's own exception and message.
            val exception = result.renderResult.exception
            val errorMessage = result.renderResult.errorMessage

            val unexpectedError = "There was an error while trying to render the preview." +
                    (exception?.let { " Stack trace:\n${it.stackTraceToString()}" } ?: "") +
                    (errorMessage?.let { "\nError message: $errorMessage" } ?: "")
            // When neither an exception nor a message exists, the issue list is empty, and
            // toUserFacingMessage then returns unexpectedError unchanged.
            val renderIssues = if (errorMessage == null && exception == null) {
                listOf()
            } else {
                listOf(
                    RenderIssue(
                        summary = errorMessage ?: "Unknown preview rendering error",
                        hint = exception?.let { ComposeRenderErrorContributor.getHint(it) },
                        throwable = exception
                    )
                )
            }
            ComposeRendererResponse.Error(unexpectedError, UNKNOWN_RENDER_ERROR, compilationDurationMs, displayName, renderIssues)
        }
    }

    /**
     * Returns a [CompletableFuture] with the `RenderResult` for [previewElement] in the file [file].
     *
     * If [customViewInfoParser] is provided, the custom view info parser is used to parse the view info.
     */
    private fun getRenderResultFuture(
        project: Project,
        previewElement: ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>,
        facet: AndroidFacet,
        file: VirtualFile,
        shouldClearCache: Boolean,
        useLayoutScanner: Boolean,
        showDecorations: Boolean,
        useTransparentBackground: Boolean,
        customViewInfoParser: ((Any?) -> List<ViewInfo>)?,
        nlModelConsumer: ((NlModel) -> Unit)?,
        renderTopic: RenderAsyncActionExecutor.RenderingTopic,
    ): CompletableFuture<RenderResult> {
        // The preview is serialized to XML and wrapped in a light virtual file named
        // renderedPreviewElement.xml, tied to the source file.
        val previewXmlContent = previewElement.toPreviewXml().buildString()
        val lightVirtualFile = ComposeAdapterLightVirtualFile(
            "renderedPreviewElement.xml",
            previewXmlContent,
            file
        )
        // The lambda receives the render Configuration as it. It clears that configuration's cache
        // when asked, passes it to previewElement.applyTo, and then builds an NlModel for the
        // consumer.
        return createRenderResultFuture(
            facet,
            lightVirtualFile,
            false,
            useLayoutScanner,
            null,
            customViewInfoParser,
            showDecorations,
            useTransparentBackground,
            {
                if (shouldClearCache) {
                    RenderUtils.clearCache(listOf(it))
                }
                previewElement.applyTo(it)
                it.theme
                it.device
                // An NlModel is built only when a consumer is given, and the project is used as
                // its parent Disposable.
                nlModelConsumer?.invoke(
                    createNlModelForPreviewElement(
                        project,
                        facet,
                        file,
                        lightVirtualFile,
                        it
                    )
                )
            },
            renderTopic
        )
    }

    /*
     * Returns the preview element at [previewIndex] of [composableName] in this file.
     */
    suspend fun PsiFile.findPreviewElement(
        project: Project,
        composableName: String,
        previewIndex: Int = 0,
    ): ComposePreviewElementInstance<SmartPsiElementPointer<PsiElement>>? {
        // A negative index can never match, so it returns null without searching the file.
        if (previewIndex < 0) {
            // We can return early since the negative index would be invalid and not be found
            return null
        }
        val psiFile = this
        // Preview discovery runs outside a read action; filtering and resolving happen inside the
        // one below.
        val previews = AnnotationFilePreviewElementFinder.findPreviewElements(project, psiFile.virtualFile)
        val node = findMethodFqn(previews, composableName) ?: return null
        return readAction {
            if (!(project.isDisposed || !psiFile.isValid)) {
                // Every preview of the matched method is resolved into instances, and the index
                // counts across the flattened list. For example, two annotations that each resolve
                // to 2 instances make index 3 the second instance of the second annotation.
                previews.asSequence()
                    .filter { it.methodFqn == node }
                    .flatMap { it.resolve() }
                    .elementAtOrNull(previewIndex)
            } else {
                null
            }
        }
    }

    /**
     * Finds the method FQN of the [previews] element that matches [composableName].
     *
     * The name should match the simple or fully qualified name of the @Composable for which preview is to be found.
     * An exact match is preferred; otherwise the first method whose FQN ends with the simple name is returned.
     */
    private fun findMethodFqn(
        previews: Collection<ComposePreviewElement<SmartPsiElementPointer<PsiElement>>>,
        composableName: String,
    ): String? {
        // Surrounding spaces and one trailing "()" are dropped, so " Greeting() " becomes
        // "Greeting".
        val composableNameFQNCleaned = composableName.trim().removeSuffix("()") // simple or fully qualified name of the wanted composable

        val sequence = previews.asSequence().map { it.methodFqn }
        // An exact match anywhere in the list wins. Otherwise the first FQN in collection order
        // that ends with ".Greeting" is taken. The dot means "com.example.Greeting" matches but
        // "com.example.MyGreeting" does not.
        return sequence.firstOrNull { it == composableNameFQNCleaned } ?: sequence.firstOrNull { fqn ->
            fqn.endsWith(".$composableNameFQNCleaned")
        }
    }

    private suspend fun previewNotFoundMessage(
        psiFile: PsiFile,
        project: Project,
        composableName: String,
        previewIndex: Int,
    ): String {
        val previews = AnnotationFilePreviewElementFinder.findPreviewElements(project, psiFile.virtualFile)
        // A known name with a nonzero index means only the index is wrong. Index 0, or an unknown
        // name, falls through to the full list of previews.
        val missingOnlyByPreviewIndex = previewIndex != 0 && findMethodFqn(previews, composableName) != null
        if (missingOnlyByPreviewIndex) {
            return "Failed to find preview element at index $previewIndex."
        }

        // previewNames is annotated as needing a read lock, so it runs inside readAction.
        val previewNames = readAction { psiFile.previewNames(previews) }
        val previewsMessage = if (previewNames.isEmpty()) {
            "The file has no previews."
        } else {
            "Previews in the file: ${previewNames.joinToString()}."
        }
        return "Failed to find preview element '$composableName' in ${psiFile.virtualFile.name}. $previewsMessage"
    }

    @RequiresReadLock
    private fun PsiFile.previewNames(previews: Collection<ComposePreviewElement<SmartPsiElementPointer<PsiElement>>>): List<String> {
        // distinct collapses repeated FQNs, for example one method with several preview
        // annotations, so each name is listed once.
        val methodFqNames = previews.map { FqName(it.methodFqn) }.distinct()
        // Non-Kotlin files list full FQNs, since there is no facade class or package to strip.
        if (this !is KtFile) {
            return methodFqNames.map { it.asString() }
        }

        // The facade class prefix is stripped first, then the package prefix; tail leaves a name
        // unchanged when the prefix does not match. With facade com.example.MainKt,
        // "com.example.MainKt.Greeting" becomes "Greeting". A method in class com.example.Outer
        // keeps "Outer.Greeting" after the package is stripped.
        val facadeFqName = JvmFileClassUtil.getFileClassInfoNoResolve(this).facadeClassFqName
        return methodFqNames.map {
            it.tail(facadeFqName)
                .tail(packageFqName)
                .asString()
        }
    }

    /**
     * Creates the [NlModel] for the rendered preview, handed to the nlModelConsumer.
     */
    private fun createNlModelForPreviewElement(
        parentDisposable: Disposable,
        facet: AndroidFacet,
        file: VirtualFile,
        lightVirtualFile: VirtualFile,
        configuration: Configuration,
    ): NlModel {
        // The XML provider tags the default XML file with the facet's module through
        // ModuleUtilCore.KEY_MODULE before returning it to the builder.
        return NlModel.Builder(
            parentDisposable,
            AndroidBuildTargetReference.from(facet, file),
            lightVirtualFile,
            configuration
        )
            .withComponentRegistrar(NlComponentRegistrar)
            .withXmlProvider { project, file ->
                val xmlFile = NlModel.getDefaultFile(project, file)
                xmlFile.putUserData(ModuleUtilCore.KEY_MODULE, facet.module)
                xmlFile
            }
            .build()
    }

    /**
     * Both variants expose the compile duration and the preview's display name, so callers can
     * read these without checking which variant they hold.
     */
    sealed interface ComposeRendererResponse {
        /**
         * accessibilityData defaults to the semantics tree held by renderResult, unless a caller
         * supplies another.
         */
        data class Success(
            val successMessage: String,
            val renderResult: RenderResult,
            override val compilationDurationMs: Long,
            val isRound: Boolean = false,
            override val displayName: String? = null,
            val accessibilityData: SemanticsNode? = renderResult.accessibilityData,
        ) : ComposeRendererResponse

        data class Error(
            val errorMessage: String,
            val status: RenderToolEvent.RenderError,
            override val compilationDurationMs: Long = 0,
            override val displayName: String? = null,
            val issues: List<RenderIssue> = emptyList(),
        ) : ComposeRendererResponse {
            /**
             * Returns a user-facing error message: [errorMessage] if there are no [issues], otherwise
             * the distinct [issues] with their root cause and hint, when present.
             */
            fun toUserFacingMessage(): String {
                // Without issues, the raw errorMessage is the whole user-facing text.
                if (issues.isEmpty()) {
                    return errorMessage
                }
                return buildString {
                    appendLine("Preview has render errors:")
                    // Issues are deduplicated by their summary and cause pair, and the first one
                    // is kept. Two issues that differ only in their hint therefore print once,
                    // with the first hint.
                    issues.map { it to causeOf(it) }
                        .distinctBy { (issue, cause) -> issue.summary to cause }
                        .forEach { (issue, cause) ->
                            appendAligned("• ", issue.summary)
                            // A Cause line appears only when the root cause differs from the
                            // summary, because causeOf returns null when they are equal.
                            if (!cause.isNullOrBlank()) {
                                appendAligned("  Cause: ", cause)
                            }
                            if (!issue.hint.isNullOrBlank()) {
                                // The hint's common indentation and its outer whitespace are
                                // removed before it is aligned.
                                appendAligned("  Hint: ", issue.hint.trimIndent().trim())
                            }
                        }
                }.trimEnd()
            }

            private fun causeOf(issue: RenderIssue): String? {
                val throwable = issue.throwable ?: return null
                // ExceptionUtil.getRootCause follows the cause chain, and its toString usually
                // gives the class name plus the message.
                val rootCause = ExceptionUtil.getRootCause(throwable).toString()
                return rootCause.takeUnless { it == issue.summary }
            }

            private fun StringBuilder.appendAligned(label: String, text: String) {
                // Continuation lines are indented to the label width. With "  Cause: " (9
                // characters), each later line of a multi-line cause starts with 9 spaces and
                // lines up under the text.
                val indent = " ".repeat(label.length)
                appendLine(label + text.lines().joinToString("\n$indent"))
            }
        }

        val compilationDurationMs: Long
        val displayName: String?
    }

    /**
     * One render problem: summary is required, and hint and throwable are optional.
     * toUserFacingMessage uses the throwable to derive the root cause.
     */
    data class RenderIssue(
        val summary: String,
        val hint: String? = null,
        val throwable: Throwable? = null,
    )
}
