package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.bot.action.aipopup.ui.ContextualEditorBalloon
import com.android.studio.ml.designer.compose.preview.agents.editorTabQuery
import com.android.studio.ml.designer.compose.preview.agents.writeSampleApp
import com.android.studio.ml.designer.compose.preview.utils.EnableGdpMcpDialog
import com.android.studio.ml.waitFor
import com.android.tools.configurations.Configuration
import com.android.tools.idea.actions.DesignerDataKeys
import com.android.tools.idea.common.model.NlDataProvider
import com.android.tools.idea.common.model.NlModel
import com.android.tools.idea.common.surface.SceneView
import com.android.tools.idea.preview.representation.PREVIEW_ELEMENT_INSTANCE
import com.android.tools.idea.rendering.BuildTargetReference
import com.android.tools.idea.uibuilder.scene.LayoutlibSceneManager
import com.android.tools.preview.ComposePreviewElementInstance
import com.android.tools.preview.PreviewConfiguration
import com.android.tools.preview.PreviewDisplaySettings
import com.google.aiplugin.agents.tools.ToolTestHost
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlFile
import java.lang.reflect.Proxy
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.jetbrains.kotlin.psi.KtNamedFunction
import javax.swing.JPanel
import javax.swing.JButton
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.android.tools.idea.uibuilder.visual.visuallint.VisualLintRenderIssue
import com.android.tools.idea.common.error.VisualLintIssueNode

class ChangeUiActionTest {
  @Test
  fun `Change UI on a preview of the design surface sends the balloon's query to the change-ui skill in an editor tab`() =
    ToolTestHost().use { host ->
      writeSampleApp(host)
      val ui = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(host.file("app/src/main/java/com/example/Ui.kt"))!!
      val function = runReadAction {
        PsiTreeUtil.findChildrenOfType(PsiManager.getInstance(host.project).findFile(ui), KtNamedFunction::class.java).single { it.name == "MyCardPreview" }
      }
      val module = runReadAction { ModuleUtilCore.findModuleForFile(ui, host.project)!! }
      val pointer = runReadAction { SmartPointerManager.createPointer<PsiElement>(function) }
      val preview = ComposePreviewElementInstance("com.example.MyCardPreview", PreviewDisplaySettings("MyCardPreview"), PreviewConfiguration(200, 100), pointer)
      // The scene's XML is never read here: a proxy stands for it.
      val xml = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(XmlFile::class.java)) { _, _, _ -> null } as XmlFile
      val model = NlModel.Builder(host.project, BuildTargetReference(module), ui, Configuration(module)).withXmlProvider { _, _ -> xml }.build()
      model.dataProvider = object : NlDataProvider {
        @Suppress("UNCHECKED_CAST")
        override fun <T> getData(key: DataKey<T>): T? = if (key == PREVIEW_ELEMENT_INSTANCE) preview as T else null
      }
      val sceneManager = LayoutlibSceneManager(model)
      PropertiesComponent.getInstance().setValue(EnableGdpMcpDialog.ENABLED_KEY, "false")
      val data = mapOf(CommonDataKeys.PROJECT.name to host.project, CommonDataKeys.VIRTUAL_FILE.name to ui, DesignerDataKeys.SCENE_VIEW.name to SceneView(sceneManager))
      val action = ActionManager.getInstance().getAction("Android.Designer.ChangeUiAction")!!
      val e = AnActionEvent.createEvent(action, DataContext { data[it] }, "DesignSurface").also(action::update)
      assertTrue(e.presentation.isEnabledAndVisible)
      assertEquals("AI: Change UI", e.presentation.text)

      action.actionPerformed(e)
      waitFor("the balloon") { ContextualEditorBalloon.lastShown != null }
      SwingUtilities.invokeAndWait { ContextualEditorBalloon.lastShown!!.send("make the title bold") }
      assertEquals("Use the change-compose-ui skill. Change the preview `MyCardPreview` in ${ui.path}: make the title bold", editorTabQuery(host))
      Disposer.dispose(sceneManager)
    }

  @Test
  fun `the issue panel's Fix with AI button sends the selected visual lint issue to the fix skill`() =
    ToolTestHost().use { host ->
      writeSampleApp(host)
      val ui = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(host.file("app/src/main/java/com/example/Ui.kt"))!!
      val issue = VisualLintRenderIssue("TextView is partially hidden", "It lies outside the screen.")
      val data = mapOf(CommonDataKeys.PROJECT.name to host.project, CommonDataKeys.VIRTUAL_FILE.name to ui, PlatformDataKeys.SELECTED_ITEM.name to VisualLintIssueNode(issue))
      val action = FixVisualLintIssuesPanelAction("MyCard")
      val panel = object : JPanel(), DataContext {
        override fun getData(dataId: String): Any? = data[dataId]
      }
      val button = action.createCustomComponent(Presentation("Fix with AI"), "IssuePanel") as JButton
      SwingUtilities.invokeAndWait { panel.add(button); button.doClick() }
      assertEquals("Use the fix-compose-preview-issues skill. Fix the visual lint issues of the preview `MyCard` in ${ui.path}.\n- TextView is partially hidden: It lies outside the screen.", editorTabQuery(host))
    }
}
