/*
 * Drives a main window on the sample app, with Ui.kt open beside a preview design surface. An
 * agent write must re-render the previews and keep the picked one. Each AI entry point on a
 * preview must send a query to its skill in an editor tab: the Change UI balloon, Match UI to
 * Image with a pasted image, Fix Visual Lint Issues, and the issue panel's Fix with AI. Swing
 * state is read and changed only through `onEdt` or `invokeAndWait`, while `waitFor` polls from
 * the test thread. Tests that open an editor tab reset `FileEditorManager.opener` to null at the
 * end.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.bot.action.aipopup.ui.ContextualEditorBalloon
import com.android.studio.ml.designer.compose.preview.agents.editorTabQuery
import com.android.studio.ml.designer.compose.preview.agents.editorTabStep
import com.android.studio.ml.designer.compose.preview.agents.writeSampleApp
import com.android.studio.ml.designer.compose.preview.utils.EnableGdpMcpDialog
import com.android.studio.ml.waitFor
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.trajectory.ModelResponseStep
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ChatInteractionServiceImpl
import com.intellij.ide.util.PropertiesComponent
import com.intellij.idea.MainFrame
import com.intellij.idea.StandinPreviewPanel
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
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
import java.util.Base64
import javax.accessibility.AccessibleContext
import javax.accessibility.AccessibleState
import javax.imageio.ImageIO
import javax.swing.JDialog
import javax.swing.JList
import javax.swing.JMenuItem
import kotlin.test.assertFalse
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import javax.swing.JButton
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ChangeUiActionTest {
  /**
   * Holds together what a test needs from `surface`: the window, its preview panel and the open
   * Ui.kt file.
   */
  private class Surface(val frame: MainFrame, val panel: StandinPreviewPanel, val ui: VirtualFile)

  /** The host's main window on the sample app (its preview [widthDp] wide) with Ui.kt open: the design surface beside the editor picks `MyCardPreview`. */
  private fun surface(host: ToolTestHost, widthDp: Int = 200): Surface {
    writeSampleApp(host)
    /**
     * Rewrites the preview width by replacing the literal text. With the default of 200, the file
     * is unchanged.
     */
    host.file("app/src/main/java/com/example/Ui.kt", host.file("app/src/main/java/com/example/Ui.kt").readText().replace("widthDp = 200", "widthDp = $widthDp"))
    /**
     * Stores "false" under `EnableGdpMcpDialog.ENABLED_KEY` in the application-level properties
     * before the window opens.
     */
    PropertiesComponent.getInstance().setValue(EnableGdpMcpDialog.ENABLED_KEY, "false")
    val ui = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(host.file("app/src/main/java/com/example/Ui.kt"))!!
    /**
     * The window is built and queried on the event dispatch thread, and the result is handed back
     * to the test thread.
     */
    return onEdt {
      val frame = MainFrame(host.test.host).apply { openFile(ui) }
      // The selected editor tab must be a `StandinPreviewPanel`; any other component makes the
      // cast throw.
      Surface(frame, frame.editorTabs.selectedComponent as StandinPreviewPanel, ui)
    }
  }

  @Test
  fun `the design surface renders the previews again after the agent writes the file, keeping the picked one`() =
    ToolTestHost().use { host ->
      val surface = surface(host)
      // Records the picked preview's rendered icon before the edit, for the size comparison below.
      val before = surface.panel.picked!!.label.icon
      // The agent makes the card taller and adds a preview above it.
      val text = host.file("app/src/main/java/com/example/Ui.kt").readText().replace("heightDp = 100", "heightDp = 150")
      // The `write_file` tool replaces the whole file. `OtherPreview` is inserted just before
      // `@Preview(widthDp`, so it comes ahead of `MyCardPreview` in the file.
      host.call("write_file", mapOf("absolutePath" to surface.ui.path, "content" to text.replace("@Preview(widthDp", "@Preview\n@Composable\nfun OtherPreview() {}\n\n@Preview(widthDp")))
      // The panel lists previews in file order; polling stops once both appear in that order.
      waitFor("the new previews") { onEdt { surface.panel.previews.map { it.name } } == listOf("OtherPreview", "MyCardPreview") }
      val picked = onEdt { surface.panel.picked!! }
      assertEquals("MyCardPreview", picked.name)
      // Only the height changes, from 100 to 150 dp, so an icon of W × H must become W × H·3/2.
      // For example, 400 × 200 px becomes 400 × 300.
      assertEquals(before.iconWidth to before.iconHeight * 3 / 2, picked.label.icon.iconWidth to picked.label.icon.iconHeight)
    }

  /** The item [text] of the picked preview's right-click menu. */
  private fun Surface.menuItem(text: String): JMenuItem = panel.menu().components.filterIsInstance<JMenuItem>().single { it.text == text }

  @Test
  fun `Change UI on the picked preview of the design surface sends the balloon's query to the change-ui skill in an editor tab`() =
    ToolTestHost().use { host ->
      val surface = surface(host)
      // Precondition: the surface picked `MyCardPreview` on opening.
      assertEquals("MyCardPreview", surface.panel.picked!!.name)
      // `perform` returns true when the action ran, and it runs in the window's context.
      assertTrue(onEdt { surface.frame.perform(ActionManager.getInstance().getAction("Android.Designer.ChangeUiAction")!!) })
      // `lastShown` stays null until a contextual balloon opens.
      waitFor("the balloon") { ContextualEditorBalloon.lastShown != null }
      SwingUtilities.invokeAndWait { ContextualEditorBalloon.lastShown!!.send("make the title bold") }
      // The query is built from the skill name, the preview name and the file path, then a colon
      // and the user's text.
      assertEquals("Use the change-compose-ui skill. Change the preview `MyCardPreview` in ${surface.ui.path}: make the title bold", editorTabQuery(host))
      // `opener` is set on `FileEditorManager` itself, not on this host, so it is cleared before
      // the next test.
      FileEditorManager.opener = null
    }

  @Test
  fun `Match UI to Image from the preview's right-click menu sends the image pasted into its balloon to the change-ui skill in an editor tab`() =
    ToolTestHost().use { host ->
      val surface = surface(host)
      // A 6 × 4 image; its size is checked on both the stored blob and the model request.
      val image = BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB)
      // `ImageSelection` offers the image only as `DataFlavor.imageFlavor`.
      Toolkit.getDefaultToolkit().systemClipboard.setContents(ImageSelection(image), null)

      SwingUtilities.invokeAndWait { surface.menuItem("AI: Match UI to Image").doClick() }
      // The balloon is found as a showing dialog with that title; `firstOrNull` yields null until
      // it appears.
      fun shownBalloon() = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing && it.title == "Match UI to Image" }
      waitFor("the balloon") { shownBalloon() != null }
      val balloon = shownBalloon()!!
      // The button is found through the accessibility tree, because that tree reaches it by name
      // without knowing the dialog's component layout.
      waitFor("its Submit button") { onEdt { balloon.accessibleContext.find("Submit") } != null }
      // With no image pasted yet, Submit must be disabled.
      assertFalse(onEdt { balloon.accessibleContext.find("Submit")!!.accessibleStateSet.contains(AccessibleState.ENABLED) })

      // Ctrl+V pastes the clipboard's image; Submit then sends it.
      SwingUtilities.invokeAndWait {
        // The key press goes to every component in the dialog, so whichever component handles
        // paste gets it without needing keyboard focus.
        balloon.descendants().forEach { it.dispatchEvent(KeyEvent(it, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_V, 'v')) }
      }
      // A pasted image adds an accessible element named "Reference image".
      waitFor("the pasted image") { onEdt { balloon.accessibleContext.find("Reference image") } != null }
      // Action 0 of the button's accessible action is its click.
      SwingUtilities.invokeAndWait { balloon.accessibleContext.find("Submit")!!.accessibleAction.doAccessibleAction(0) }
      waitFor("the balloon to close") { !balloon.isShowing }
      assertEquals("Use the change-compose-ui skill. Change the preview `MyCardPreview` in ${surface.ui.path} to match the attached image.", editorTabQuery(host))
      // The query's single blob decodes back to the 6 × 4 image.
      val sent = ImageIO.read(ByteArrayInputStream(editorTabStep(host).blobs.single().data))
      assertEquals(6 to 4, sent.width to sent.height)
      // The local model gets the image as an image part of the query, and answers from the query's text.
      val requests = host.test.server.chatRequests
      waitFor("the model's request with the image") { synchronized(requests) { requests.any { "image_url" in it.toString() } } }
      // Takes the content of the last message in that request, which is an array of parts.
      val parts = synchronized(requests) { requests.first { "image_url" in it.toString() } }["messages"]!!.jsonArray.last().jsonObject["content"]!!.jsonArray
      // The image is the last part, and its URL holds the data.
      val url = parts.last().jsonObject["image_url"]!!.jsonObject["url"]!!.jsonPrimitive.content
      assertTrue(url.startsWith("data:image/png;base64,"), url)
      // Everything after the first comma is the base64 PNG, which decodes to the same 6 × 4 size.
      assertEquals(6 to 4, ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(url.substringAfter(',')))).let { it.width to it.height })
      val tab = (ChatInteractionService.getInstance(host.project) as ChatInteractionServiceImpl).editorTabs.value.values.single()
      val conversation = ConversationManager.getInstance(host.project).getConversation(tab)!!
      // `as?` turns a non-response last step into null, so polling continues until the reply
      // comes. The reply is "Echo: " followed by the query.
      waitFor("the answer") { (conversation.state.value.trajectory.steps.last() as? ModelResponseStep)?.text?.startsWith("Echo: Use the change-compose-ui skill.") == true }
      FileEditorManager.opener = null
    }

  @Test
  fun `Fix Visual Lint Issues from the preview's right-click menu sends its composable to the fix skill in an editor tab`() =
    ToolTestHost().use { host ->
      val surface = surface(host)
      // This menu item opens no balloon; the click sends the query directly.
      SwingUtilities.invokeAndWait { surface.menuItem("AI: Fix Visual Lint Issues").doClick() }
      assertEquals("Use the fix-compose-preview-issues skill. Fix the visual lint issues of the preview `MyCardPreview` in ${surface.ui.path}.", editorTabQuery(host))
      FileEditorManager.opener = null
    }

  /**
   * A clipboard content that offers a single flavor.
   */
  private class ImageSelection(private val image: Image) : Transferable {
    override fun getTransferDataFlavors() = arrayOf(DataFlavor.imageFlavor)

    override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.imageFlavor

    /**
     * Returns the image whatever flavor is asked for, since only the image flavor is offered.
     */
    override fun getTransferData(flavor: DataFlavor): Any = image
  }

  /**
   * Runs `block` on the event dispatch thread and returns its value. `invokeAndWait` throws when
   * called from that thread, so this must be called from the test thread. The unchecked cast lets
   * `T` be a nullable type.
   */
  private fun <T> onEdt(block: () -> T): T {
    var result: T? = null
    SwingUtilities.invokeAndWait { result = block() }
    @Suppress("UNCHECKED_CAST")
    return result as T
  }

  /**
   * A depth-first search, parent before children, that returns the first context whose accessible
   * name equals `name`, or null if there is none.
   */
  private fun AccessibleContext.find(name: String): AccessibleContext? =
    if (accessibleName == name) this else (0 until accessibleChildrenCount).firstNotNullOfOrNull { getAccessibleChild(it)?.accessibleContext?.find(name) }

  /**
   * The component itself, then every descendant through nested containers, depth first.
   */
  private fun Component.descendants(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.descendants() } ?: emptyList())

  @Test
  fun `the issue panel lists the picked preview's visual lint issues, and its Fix with AI button sends the selected one to the fix skill`() =
    ToolTestHost().use { host ->
      val surface = surface(host, widthDp = 400)
      // Selects the first issue in the panel's only list, then clicks its "Fix with AI" button;
      // both lookups throw unless exactly one match exists.
      SwingUtilities.invokeAndWait {
        surface.panel.descendants().filterIsInstance<JList<*>>().single().selectedIndex = 0
        surface.panel.descendants().filterIsInstance<JButton>().single { it.text == "Fix with AI" }.doClick()
      }
      val view = "androidx.compose.ui.platform.ComposeView"
      // Each selected issue adds a line to the query. At widthDp 400, the view spans (0, 0, 400,
      // 100) while the screen is (0, 0, 360, 640), so the 40 px beyond 360 leave it partly hidden.
      assertEquals(
        "Use the fix-compose-preview-issues skill. Fix the visual lint issues of the preview `MyCardPreview` in ${surface.ui.path}.\n" +
          "- $view is partially hidden: $view at (0, 0, 400, 100) lies outside the screen (0, 0, 360, 640).",
        editorTabQuery(host),
      )
      FileEditorManager.opener = null
    }
}
