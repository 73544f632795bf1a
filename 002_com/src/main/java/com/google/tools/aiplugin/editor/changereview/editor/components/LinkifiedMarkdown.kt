package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.components.localProject
import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.studiobot.ui.components.markdown.StudioBotMarkdownStyling
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.markdown.extensions.LocalMarkdownProcessor

/**
 * Regex to find items enclosed in backticks that look like file paths.
 */
private val BACKTICK_PATH_REGEX = Regex("""`([^`\n]+)`""")

/**
 * Composable function that remembers the markdown text with file paths enclosed
 * in backticks converted to clickable links.
 */
@Composable
fun rememberLinkifiedMarkdown(
    markdown: String,
    fileChanges: List<FileChange> = emptyList(),
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
): String {
    val project = localProject.current

    // Keyed on markdown, project and fileChanges, so any change resets the shown text to the raw
    // markdown until the new linkified result arrives.
    val linkifiedFlow =
        androidx.compose.runtime.remember(markdown, project, fileChanges) {
            androidx.compose.runtime.mutableStateOf(markdown)
        }

    androidx.compose.runtime.LaunchedEffect(
        markdown,
        project,
        fileChanges,
        ioDispatcher,
    ) {
        try {
            // With no project, a disposed project or blank markdown, the raw markdown is returned
            // unchanged.
            if (project != null && !project.isDisposed && markdown.isNotBlank()) {
                // Perform the linkification work on the background dispatcher.
                val linkified =
                    withContext(ioDispatcher) {
                        linkifyText(project, fileChanges, markdown)
                    }

                // Verify the project isn't disposed after returning from the background dispatcher.
                if (!project.isDisposed && linkified != linkifiedFlow.value) {
                    linkifiedFlow.value = linkified
                }
            }
        } catch (e: Exception) {
            // ProcessCanceledException must propagate so the platform can cancel the work;
            // swallowing it into the warning log would break cancellation.
            if (e is com.intellij.openapi.progress.ProcessCanceledException) {
                throw e
            }
            // Any other failure is logged and the raw markdown stays displayed, so rendering never
            // fails because of linkification.
            com.intellij.openapi.diagnostic.Logger.getInstance(CoroutineScope::class.java)
                .warn("Failed to linkify markdown content", e)
        }
    }

    return linkifiedFlow.value
}

/**
 * A wrapper around [Markdown] that automatically converts file paths enclosed
 * in backticks into clickable links.
 *
 * @param markdown The markdown content with file paths in backticks.
 * @param modifier Modifier for the component.
 * @param selectable Whether the text is selectable.
 * @param fileChanges File changes used when resolving the paths.
 * @param ioDispatcher Coroutine dispatcher used for the background linkification work.
 * @param onUrlClick Handler for clicked links; when null, links are opened in the current project.
 */
@Composable
fun LinkifiedMarkdown(
    markdown: String,
    modifier: Modifier = Modifier,
    selectable: Boolean = true,
    fileChanges: List<FileChange> = emptyList(),
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    onUrlClick: ((String) -> Unit)? = null,
) {
    val project = localProject.current
    val linkifiedMarkdown =
        rememberLinkifiedMarkdown(
            markdown = markdown,
            fileChanges = fileChanges,
            ioDispatcher = ioDispatcher,
        )
    val coroutineScope = rememberCoroutineScope()

    // A caller-supplied handler replaces the default entirely; the default opens links only while
    // the project is still live.
    val effectiveOnUrlClick =
        remember(project, onUrlClick, coroutineScope) {
            onUrlClick ?: { url: String ->
                if (project != null && !project.isDisposed) {
                    // Opening runs in the composition's scope, so it is cancelled when this
                    // component leaves the composition.
                    coroutineScope.launch { navigateToPath(project, url) }
                }
            }
        }

    // Styling whose links invoke effectiveOnUrlClick.
    val markdownStyling =
        StudioBotMarkdownStyling.create(
            onUrlClick = effectiveOnUrlClick,
        )

    // The renderer is rebuilt whenever the styling instance changes, which happens whenever a new
    // styling object is created.
    val blockRenderer =
        remember(markdownStyling) {
            ChangeReviewMarkdownBlockRenderer(markdownStyling)
        }

    val markdownProcessor = LocalMarkdownProcessor.current
    // Parsing reruns only when the linkified text or processor changes, so the raw text is parsed
    // first and again once linkified.
    val markdownBlocks =
        remember(linkifiedMarkdown, markdownProcessor) {
            markdownProcessor.processMarkdownDocument(linkifiedMarkdown)
        }

    Markdown(
        markdownBlocks = markdownBlocks,
        rawMarkdown = linkifiedMarkdown,
        modifier = modifier,
        selectable = selectable,
        onUrlClick = effectiveOnUrlClick,
        blockRenderer = blockRenderer,
    )
}
