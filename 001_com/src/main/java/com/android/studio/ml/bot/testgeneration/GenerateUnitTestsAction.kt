package com.android.studio.ml.bot.testgeneration

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.StudioUnitTestGenerationEvent
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.studiobot.StudioBot
import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.data.forPsiElement
import com.google.studiobot.datamodel.data.isGradle
import com.google.studiobot.datamodel.data.isJava
import com.google.studiobot.datamodel.data.isKotlin
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.psi.PsiElement
import icons.SmlIcons

/**
 * Action to generate or update unit tests for the current Java or Kotlin file.
 */
class GenerateUnitTestsAction : AnAction(), DumbAware {
    /**
     * Runs on a background thread, so the project file index and exclude-service lookups below
     * stay off the UI thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val presentation = e.presentation
        // True when the action is not triggered from the editor popup menu or the floating toolbar.
        val isGeneratePopup = e.place != "EditorPopup" && e.place != "EditorFloatingToolbar"
        // A file under test sources switches the wording to "update"; anything else, including
        // having no project, gets "generate".
        val isUpdate = isTestFile(e)
        if (isUpdate) {
            presentation.text = SmlBundle.message("action.sml.studiobot.update.tests.text")
            presentation.description = SmlBundle.message("action.sml.studiobot.update.tests.description")
        } else {
            presentation.text = if (isGeneratePopup) {
                // In the popup menu more than one different actions are presented (not only Gen AI actions);
                // so we need to have a prefix to make it clear that the user is selecting a Gen AI action.
                SmlBundle.message("action.sml.studiobot.generate.tests.text.without.prefix")
            } else {
                SmlBundle.message("action.sml.studiobot.generate.tests.text")
            }
            presentation.description = SmlBundle.message("action.sml.studiobot.generate.tests.description")
        }
        // Text is set first, but the action shows only when the flag is on, a project and PSI file
        // exist, the file is not excluded, and it is Java or Kotlin.
        presentation.isEnabledAndVisible = isSupported(e)

        // we don't need an icon in the context menu
        if (e.place != "EditorPopup" && e.place != "EditorFloatingToolbar") {
            presentation.icon = SmlIcons.AiAction
        }
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        // Only Java and Kotlin files are supported currently
        val file = e.getData(CommonDataKeys.PSI_FILE) ?: return
        // Every place other than the editor popup, including the floating toolbar, is reported as
        // the agent window entry point.
        val entryPoint =
            if (e.place == "EditorPopup") StudioUnitTestGenerationEvent.EntryPoint.RIGHT_CLICK_MENU
            else StudioUnitTestGenerationEvent.EntryPoint.AGENT_WINDOW
        val isUpdate = isTestFile(e)
        // The test-file check is repeated here because nothing from update() carries over to the
        // invocation.
        TestGenerationManager.getInstance(project).generateUnitTests(file, entryPoint = entryPoint, isUpdate = isUpdate)

        // Clear selection after action was invoked
        val editor = e.getData(CommonDataKeys.EDITOR) ?: return
        val application = ApplicationManager.getApplication()
        // The selection model must be changed on the dispatch thread; from any other thread the
        // change is queued with invokeLater.
        if (application.isDispatchThread) {
            editor.selectionModel.removeSelection()
        } else {
            application.invokeLater {
                editor.selectionModel.removeSelection()
            }
        }
    }

    // Determine whether the action is triggered for a test file.
    private fun isTestFile(e: AnActionEvent): Boolean {
        // Without a project there is no file index, so the file is treated as a non-test file.
        val project: Project = e.project ?: return false

        // check via the usual DataKey VIRTUAL_FILE
        var virtualFile = e.getData(CommonDataKeys.VIRTUAL_FILE)

        // if null, fall back to the virtual file of the PSI file
        if (virtualFile == null) {
            // Some contexts give no VIRTUAL_FILE but do give a PSI file; with neither, the answer
            // is false.
            val file = e.getData(CommonDataKeys.PSI_FILE)
            val composePreviewFile = file?.virtualFile
            if (composePreviewFile != null) {
                virtualFile = composePreviewFile
            } else {
                return false
            }
        }

        // Only files under a test source root count; test-named files elsewhere do not.
        return ProjectFileIndex.getInstance(project).isInTestSourceContent(virtualFile)
    }

    private fun isSupported(e: AnActionEvent): Boolean {
        // The flag is checked first so that nothing else is queried while the feature is off.
        if (!StudioBotFlags.getInstance().isTestGenerationEnabled()) return false

        val project = e.project ?: return false
        val psiFile = e.getData(CommonDataKeys.PSI_FILE) ?: return false
        val excludeService = StudioBot.getInstance().aiExcludeService(project)
        if (excludeService.isFileExcluded(psiFile.virtualFile)) return false

        // check language of the file is supported
        val psiElement: PsiElement = psiFile
        val language = MimeType.forPsiElement(psiElement) ?: return false
        // A Gradle file that also reports Kotlin or Java is still rejected.
        return (language.isKotlin || language.isJava) && !language.isGradle
    }
}
