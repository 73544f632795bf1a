/*
 * Turns a preview request into a compose-preview-generator skill call on the composables' file.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.designer.compose.preview.ComposePreviewGenerator
import com.android.studio.ml.designer.compose.preview.TargetComposable
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.runReadAction

/** Generates previews through the compose-preview-generator skill, as a conversation in an editor tab. */
class SkillBasedComposePreviewGenerator : ComposePreviewGenerator() {
  override fun generatePreviews(dataContext: DataContext, composables: List<TargetComposable>) {
    // Without a project, nothing happens. The file comes from the data context, or else from the
    // first composable's PSI under a read action; with neither, nothing happens.
    val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
    val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext)
      ?: runReadAction { composables.firstOrNull()?.composableFunction?.containingFile?.virtualFile }
      ?: return
    // A null context keeps any single preview out of the query; only the function names are sent.
    ComposePreviewSkillInvokerImpl(project, null).invokeGenerateComposePreview(file, composables.map { it.composableName })
  }
}
