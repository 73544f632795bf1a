/*
 * Offers a Gemini action that asks for Compose screenshot tests, aimed at one function when one
 * can be found and at the whole file otherwise. getTargetFunction finds the function: first
 * through the preview instance selected on the design surface, then through the editor caret.
 * update uses it to choose the label wording, and isSupported decides whether the action is shown
 * at all. performAiAction builds a prompt naming the function or the file, then passes it with the
 * file to generateScreenshotTests on the project's coroutine scope.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.AnAiAction
import com.android.studio.ml.designer.compose.preview.isGeneratePopupActionEvent
import com.android.studio.ml.util.getCoroutineScope
import com.android.tools.idea.actions.DesignerDataKeys
import com.android.tools.idea.compose.preview.util.getContainingFile
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.preview.representation.PREVIEW_ELEMENT_INSTANCE
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.uibuilder.scene.LayoutlibSceneManager
import com.android.tools.idea.uibuilder.surface.NlDesignSurface
import com.android.tools.preview.PreviewElementInstance
import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.data.forPsiElement
import com.google.studiobot.datamodel.data.isKotlin
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.PsiTreeUtil
import icons.SmlIcons
import kotlinx.coroutines.launch
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction

class GenerateScreenshotTestsAction : AnAiAction(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    val isGeneratePopup = e.isGeneratePopupActionEvent()
    
    // In the generate popup every entry shows the shared AI icon; elsewhere the action keeps its
    // registered icon.
    presentation.icon = if (isGeneratePopup) SmlIcons.AiAction else templatePresentation.icon
    
    // A found function switches the label from the file wording to the function wording and puts
    // the function's name in it.
    val function = getTargetFunction(e)
    val functionName = function?.name
    val text =
      when {
        functionName != null -> {
          val name = functionName
          if (isGeneratePopup) {
            StudioGeminiBundle.message("designer.action.generate.screenshot.tests.function.without.prefix", name)
          } else {
            StudioGeminiBundle.message("designer.action.generate.screenshot.tests.function", name)
          }
        }
        else -> {
          if (isGeneratePopup) {
            StudioGeminiBundle.message("designer.action.generate.screenshot.tests.file.without.prefix")
          } else {
            StudioGeminiBundle.message("designer.action.generate.screenshot.tests.file")
          }
        }
      }
    // Passing false means the text may hold no mnemonic, so an underscore in a function name is
    // shown as written.
    presentation.setText(text, false)
    
    presentation.setEnabledAndVisible(isSupported(e))
  }

  override fun performAiAction(e: AnActionEvent) {
    val project = e.project ?: return
    val psiFile = getPsiFile(e) ?: return
    val virtualFile = psiFile.virtualFile ?: return
    val function = getTargetFunction(e)
    val functionName = function?.name

    // The prompt names the function when one is targeted; otherwise it names the file, for example
    // "MainScreen.kt".
    val promptText = when (functionName != null) {
        true -> "Can you use compose screenshot testing tool to generate screenshot tests for ${functionName}?"
        else -> "Can you use compose screenshot testing tool to generate screenshot tests for ${psiFile.name}?"
    }
    
    // The request runs in a coroutine, so performAiAction returns without waiting for it.
    getCoroutineScope(project).launch {
      generateScreenshotTests(project, promptText, virtualFile)
    }
  }

  private fun isSupported(e: AnActionEvent): Boolean {
    // The feature flag is checked before any project or PSI lookup.
    if (!StudioFlags.ENABLE_SCREENSHOT_TESTING.get()) return false
    
    val project = e.project ?: return false
    val psiFile = getPsiFile(e) ?: return false
    
    val bot = StudioBot.getInstance()
    val file = psiFile.virtualFile ?: return false
    // Files excluded from AI use never get the action.
    if (bot.aiExcludeService(project).isFileExcluded(file)) return false
    // The action is also hidden inside files that are already screenshot test sources.
    if (ProjectSystemUtil.isScreenshotTestFile(project, file)) return false
    
    val language = MimeType.forPsiElement(psiFile) ?: return false
    if (!language.isKotlin) return false

    // With a target function, that function alone decides. Without one, the file needs at least
    // one candidate and at least one function that is not a test. Because "PreviewTest" contains
    // "Preview", a file whose only functions carry @PreviewTest passes the first check but fails
    // the second.
    val function = getTargetFunction(e)
    if (function != null) {
      if (function.isScreenshotTest()) return false
      return function.isComposableOrPreview()
    } else {
      val functions = PsiTreeUtil.findChildrenOfType(psiFile, KtNamedFunction::class.java)
      if (functions.none { it.isComposableOrPreview() }) return false
      if (functions.all { it.isScreenshotTest() }) return false
    }

    return true
  }

  private fun KtNamedFunction.isScreenshotTest(): Boolean {
    // Only the annotation's short name is compared, so any annotation named PreviewTest counts,
    // whatever its package.
    return annotationEntries.any { it.shortName?.asString() == "PreviewTest" }
  }

  private fun KtNamedFunction.isComposableOrPreview(): Boolean {
    return annotationEntries.any {
      // An entry with no short name becomes "", which matches neither test.
      val name = it.shortName?.asString() ?: ""
      name == "Composable" || name.contains("Preview")
    }
  }

  private fun getPreviewInstance(e: AnActionEvent): PreviewElementInstance<SmartPsiElementPointer<PsiElement>>? {
    // An explicit scene view in the event wins; otherwise the focused view of the design surface
    // is used.
    val designSurface = e.getData(DesignerDataKeys.DESIGN_SURFACE) as? NlDesignSurface
    val sceneView = e.getData(DesignerDataKeys.SCENE_VIEW) ?: designSurface?.focusedSceneView
    // Returns null unless the scene is backed by a LayoutlibSceneManager that has a model.
    return (sceneView?.sceneManager as? LayoutlibSceneManager)
      ?.model
      ?.dataProvider
      ?.getData(PREVIEW_ELEMENT_INSTANCE)
  }

  private fun getPsiFile(e: AnActionEvent): PsiFile? {
    val project = e.project ?: return null
    // Sources are tried in order: the event's PSI file, then its virtual file, then the file that
    // contains the selected preview.
    e.getData(CommonDataKeys.PSI_FILE)?.let { return it }
    getVirtualFile(e)?.let { return PsiManager.getInstance(project).findFile(it) }
    return getPreviewInstance(e)?.let { getContainingFile(it) }
  }

  private fun getTargetFunction(e: AnActionEvent): KtNamedFunction? {
    val instance = getPreviewInstance(e)
    if (instance != null) {
      // The function that encloses the preview body is used; when there is none, the lookup falls
      // through to the caret.
      val fromPreview = instance.previewBody?.element
        ?.let { PsiTreeUtil.getParentOfType(it, KtNamedFunction::class.java, true) }
      if (fromPreview != null) return fromPreview
    }

    // The caret is used only when the event itself carries a Kotlin file. A caret outside any
    // function gives null, which means the whole file is the target.
    val caret = e.getData(CommonDataKeys.CARET)
    val file = e.getData(CommonDataKeys.PSI_FILE) as? KtFile
    if (caret != null && file != null) {
      val element = file.findElementAt(caret.offset)
      return element?.let { PsiTreeUtil.getParentOfType(it, KtNamedFunction::class.java, true) }
    }

    return null
  }
}
