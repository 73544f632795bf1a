package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.bot.action.aipopup.ui.ContextualEditorBalloon
import com.android.studio.ml.designer.compose.preview.agents.editorTabQuery
import com.android.studio.ml.designer.compose.preview.agents.editorTabStep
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
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlFile
import java.lang.reflect.Proxy
import java.awt.Component
import java.awt.Container
import java.awt.Image
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.event.KeyEvent
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.accessibility.AccessibleContext
import javax.accessibility.AccessibleState
import javax.imageio.ImageIO
import javax.swing.JDialog
import kotlin.test.assertFalse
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
  /** The registered action [id], updated for an event of the design surface whose scene view shows `MyCardPreview` of the sample app. */
  private class PreviewEvent(val action: AnAction, val e: AnActionEvent, val ui: VirtualFile, val sceneManager: LayoutlibSceneManager)

  private fun previewEvent(host: ToolTestHost, id: String): PreviewEvent {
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
    val action = ActionManager.getInstance().getAction(id)!!
    return PreviewEvent(action, AnActionEvent.createEvent(action, DataContext { data[it] }, "DesignSurface").also(action::update), ui, sceneManager)
  }

  @Test
  fun `Change UI on a preview of the design surface sends the balloon's query to the change-ui skill in an editor tab`() =
    ToolTestHost().use { host ->
      val preview = previewEvent(host, "Android.Designer.ChangeUiAction")
      assertTrue(preview.e.presentation.isEnabledAndVisible)
      assertEquals("AI: Change UI", preview.e.presentation.text)

      preview.action.actionPerformed(preview.e)
      waitFor("the balloon") { ContextualEditorBalloon.lastShown != null }
      SwingUtilities.invokeAndWait { ContextualEditorBalloon.lastShown!!.send("make the title bold") }
      assertEquals("Use the change-compose-ui skill. Change the preview `MyCardPreview` in ${preview.ui.path}: make the title bold", editorTabQuery(host))
      Disposer.dispose(preview.sceneManager)
    }

  @Test
  fun `Match UI to Image sends the image pasted into its balloon to the change-ui skill in an editor tab`() =
    ToolTestHost().use { host ->
      val preview = previewEvent(host, "Android.Designer.MatchUiToImageAction")
      assertEquals("AI: Match UI to Image", preview.e.presentation.text)
      val image = BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB)
      Toolkit.getDefaultToolkit().systemClipboard.setContents(ImageSelection(image), null)

      preview.action.actionPerformed(preview.e)
      fun shownBalloon() = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing && it.title == "Match UI to Image" }
      waitFor("the balloon") { shownBalloon() != null }
      val balloon = shownBalloon()!!
      waitFor("its Submit button") { onEdt { balloon.accessibleContext.find("Submit") } != null }
      assertFalse(onEdt { balloon.accessibleContext.find("Submit")!!.accessibleStateSet.contains(AccessibleState.ENABLED) })

      // Ctrl+V pastes the clipboard's image; Submit then sends it.
      SwingUtilities.invokeAndWait {
        balloon.descendants().forEach { it.dispatchEvent(KeyEvent(it, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_V, 'v')) }
      }
      waitFor("the pasted image") { onEdt { balloon.accessibleContext.find("Reference image") } != null }
      SwingUtilities.invokeAndWait { balloon.accessibleContext.find("Submit")!!.accessibleAction.doAccessibleAction(0) }
      waitFor("the balloon to close") { !balloon.isShowing }
      assertEquals("Use the change-compose-ui skill. Change the preview `MyCardPreview` in ${preview.ui.path} to match the attached image.", editorTabQuery(host))
      val sent = ImageIO.read(ByteArrayInputStream(editorTabStep(host).blobs.single().data))
      assertEquals(6 to 4, sent.width to sent.height)
      Disposer.dispose(preview.sceneManager)
    }

  private class ImageSelection(private val image: Image) : Transferable {
    override fun getTransferDataFlavors() = arrayOf(DataFlavor.imageFlavor)

    override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.imageFlavor

    override fun getTransferData(flavor: DataFlavor): Any = image
  }

  private fun <T> onEdt(block: () -> T): T {
    var result: T? = null
    SwingUtilities.invokeAndWait { result = block() }
    @Suppress("UNCHECKED_CAST")
    return result as T
  }

  private fun AccessibleContext.find(name: String): AccessibleContext? =
    if (accessibleName == name) this else (0 until accessibleChildrenCount).firstNotNullOfOrNull { getAccessibleChild(it)?.accessibleContext?.find(name) }

  private fun Component.descendants(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.descendants() } ?: emptyList())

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
