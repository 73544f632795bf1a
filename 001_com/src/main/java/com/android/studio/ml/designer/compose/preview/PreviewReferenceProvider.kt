/*
 * Offers the project's Compose previews as query references for completion, only while the
 * reference-provider flag is on. It reads one snapshot of the preview definitions, keeps those
 * whose display name camel-hump matches the prefix, and caps them at maxReferences. Inside a read
 * action it then resolves each preview's function and annotation and builds a reference whose
 * query embeds their source and file path.
 */
package com.android.studio.ml.designer.compose.preview

import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.tools.idea.compose.preview.service.PreviewDefinitionProvider
import com.android.tools.idea.flags.StudioFlags
import com.google.studiobot.controller.querybox.CompletionTrigger
import com.google.studiobot.controller.querybox.ReferenceLookupProvider
import com.google.studiobot.ui.querybox.PsiElementQueryReference
import com.google.studiobot.ui.querybox.QueryReference
import com.intellij.codeInsight.completion.impl.CamelHumpMatcher
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressManager
import icons.SmlIconsCompose
import kotlinx.coroutines.flow.first
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtNamedFunction

internal class PreviewReferenceProvider : ReferenceLookupProvider {

    override suspend fun getReferences(
        context: ReferenceLookupProvider.Context,
        trigger: CompletionTrigger,
        prefix: String,
        maxReferences: Int,
    ): List<QueryReference> {
        if (!StudioFlags.COMPOSE_PREVIEW_REFERENCE_PROVIDER_ENABLED.get()) return emptyList()

        val previewProvider = context.project.service<PreviewDefinitionProvider>()
        // first() suspends until the flow emits once and uses only that snapshot; its values are
        // lists, flattened into one list.
        val previewDefinitions = previewProvider.previews.first().values.flatten()
        val prefixMatcher = CamelHumpMatcher(prefix, false)
        // The cap applies before pointer resolution, so previews dropped later can leave fewer
        // than maxReferences results.
        val matchedPreviews = previewDefinitions.filter { prefixMatcher.prefixMatches(it.displayName) }.take(maxReferences)

        // Reading PSI text and the containing file requires read access, so all resolution stays
        // inside this block.
        return readAction {
            matchedPreviews.mapNotNull { previewDefinition ->
                ProgressManager.checkCanceled()

                // A pointer whose element no longer resolves yields null, and that preview is
                // skipped instead of failing the whole lookup.
                val function =
                    (previewDefinition.functionPointer.element as KtNamedFunction?) ?: return@mapNotNull null
                val annotation =
                    (previewDefinition.annotationPointer.element as KtAnnotationEntry?) ?: return@mapNotNull null
                val annotationCode = annotation.text
                val functionCode = function.text
                // The same path is shown in the query text and used as the mention name.
                val fileFullName = function.containingFile.virtualFile.path
                val query =
                    """
          The following Composable Preview is defined in `$fileFullName`:
          ```kotlin
          $annotationCode
          $functionCode
          ```
          remember you can use render tool to get an image of this preview
          """
                        .trimIndent()

                PsiElementQueryReference(
                    display =
                        previewDefinition.displayName,
                    icon = KeyedIcon(SmlIconsCompose.composableFunction),
                    query = query,
                    category = QueryReference.Category.PREVIEW,
                    mentionFqName = fileFullName,
                )
            }
        }
    }
}
