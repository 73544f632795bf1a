/*
 * Collects preview-generation targets by scanning the event's Kotlin file under a read action.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.designer.compose.preview.TargetComposable
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.runReadAction
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction

/**
 * The `@Composable` functions of the event's Kotlin file that are not previews themselves (no annotation named
 * like `Preview`), in file order.
 */
internal fun getValidComposablesInCurrentFile(e: AnActionEvent): List<TargetComposable> {
  val project = e.project ?: return emptyList()
  return runReadAction {
    // The event's PSI file is preferred. Otherwise a still-valid virtual file is resolved to PSI,
    // and anything that is not Kotlin gives an empty list.
    val file = e.getData(CommonDataKeys.PSI_FILE)
      ?: e.getData(CommonDataKeys.VIRTUAL_FILE)?.takeIf { it.isValid }?.let { PsiManager.getInstance(project).findFile(it) }
    if (file !is KtFile) return@runReadAction emptyList()
    // Named functions at any depth are scanned, class members included, and annotation short names
    // are compared as written. @Composable fun Greeting() is kept, while an added @Preview, or any
    // annotation name containing Preview such as PreviewLightDark, drops the function. Functions
    // without a name are skipped.
    PsiTreeUtil.findChildrenOfType(file, KtNamedFunction::class.java)
      .filter { function ->
        val names = function.annotationEntries.mapNotNull { it.shortName?.asString() }
        "Composable" in names && names.none { it.contains("Preview") }
      }
      .mapNotNull { function -> function.name?.let { TargetComposable(it, function) } }
  }
}
