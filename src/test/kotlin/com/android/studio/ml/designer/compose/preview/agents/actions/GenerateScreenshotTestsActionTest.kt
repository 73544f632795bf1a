/*
 * Checks the Generate Screenshot Tests action and the Android CLI render command. It builds an
 * editor popup event for Ui.kt and confirms the action sits second in the unit-test editor group,
 * is enabled and visible with its label, and sends its query to an editor tab. It then renders
 * `MyCardPreview` through the CLI to a PNG of the preview's size, along with a bounds text file.
 * An unknown preview name fails.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.designer.compose.preview.agents.editorTabQuery
import com.android.studio.ml.designer.compose.preview.agents.writeSampleApp
import com.google.aiplugin.agents.tools.ToolTestHost
import com.intellij.idea.StandinAndroidCli
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class GenerateScreenshotTestsActionTest {
  @Test
  fun `Generate Screenshot Tests on a file of previews asks the agent in an editor tab, and the CLI renders a preview to a PNG`() =
    ToolTestHost().use { host ->
      writeSampleApp(host)
      val ui = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(host.file("app/src/main/java/com/example/Ui.kt"))!!
      // PSI lookup requires a read action.
      val psiFile = runReadAction { PsiManager.getInstance(host.project).findFile(ui) }
      // Context values are keyed by data key name; the `DataContext` lambda returns null for any
      // other key.
      val data = mapOf(CommonDataKeys.PROJECT.name to host.project, CommonDataKeys.VIRTUAL_FILE.name to ui, CommonDataKeys.PSI_FILE.name to psiFile)
      val action = ActionManager.getInstance().getAction("Android.Designer.GenerateScreenshotTestsAction")!!
      val group = ActionManager.getInstance().getAction("sml.GenerateUnitTests.EditorGroup") as DefaultActionGroup
      // The group must hold the unit-test action first and this action second.
      assertEquals(listOf("sml.GenerateUnitTests", "Android.Designer.GenerateScreenshotTestsAction"), group.childActionsOrStubs.map { ActionManager.getInstance().getId(it) })
      // `update` fills the presentation the assertions below read; the place is the editor popup.
      val e = AnActionEvent.createEvent(action, DataContext { data[it] }, "EditorPopup").also(action::update)
      assertTrue(e.presentation.isEnabledAndVisible)
      assertEquals("AI: Generate Screenshot Tests for File", e.presentation.text)
      action.actionPerformed(e)
      // This query names the file only by its name, not by its path or by a skill.
      assertEquals("Can you use compose screenshot testing tool to generate screenshot tests for Ui.kt?", editorTabQuery(host))

      // The Android CLI's render command, as the host's start option --cli sends it to the registered handler.
      fun cli(composable: String) = StandinAndroidCli.send(host.project, listOf("render-compose-preview", "app/src/main/java/com/example/Ui.kt", composable, host.file("card.png").path))
      // `send` returns the written paths, and the first is the PNG.
      val image = ImageIO.read(cli("MyCardPreview").first().toFile())
      // 200 × 100 matches the preview's `widthDp` and `heightDp`.
      assertEquals(200 to 100, image.width to image.height)
      // The render also writes `card.txt` next to the PNG, listing the root view's bounds.
      assertEquals("ComposeView (left: 0, top: 0, right: 200, bottom: 100)\n", host.file("card.txt").readText())
      val error = assertFailsWith<Exception> { cli("X") }
      // For a name with no matching preview, the error names it and the file.
      assertTrue(error.message!!.startsWith("Failed to find preview element 'X' in Ui.kt"), error.message)
    }
}
