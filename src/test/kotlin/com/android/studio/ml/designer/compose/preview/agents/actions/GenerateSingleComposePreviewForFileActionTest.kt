/*
 * Checks that the host window's second menu holds a "Generate Compose Preview for" submenu listing
 * only the file's plain composable, `MyCard`, and not its preview. Clicking that item sends the
 * preview generator skill's query, with the file's path, to an editor tab. The static openers are
 * cleared in `finally`, so a failed assertion does not leave them set.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.designer.compose.preview.agents.editorTabQuery
import com.android.studio.ml.designer.compose.preview.agents.writeSampleApp
import com.google.aiplugin.agents.tools.ToolTestHost
import com.intellij.idea.MainFrame
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.vfs.LocalFileSystem
import javax.swing.JMenu
import javax.swing.JMenuItem
import kotlin.test.Test
import kotlin.test.assertEquals

class GenerateSingleComposePreviewForFileActionTest {
  @Test
  fun `the host's Actions menu offers Ui kt's non-preview composable in the group, whose item asks the preview generator skill in an editor tab`() =
    ToolTestHost().use { host ->
      writeSampleApp(host)
      val ui = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(host.file("app/src/main/java/com/example/Ui.kt"))!!
      // Opening the file in the window gives its menu a file to offer composables from.
      val frame = MainFrame(host.test.host).apply { openFile(ui) }
      try {
        // Takes the menu at index 1 of the bar and selects it before its items are read.
        val actions = frame.jMenuBar.getMenu(1).apply { isSelected = true }
        val group = actions.menuComponents.filterIsInstance<JMenu>().single { it.text == "AI: Generate Compose Preview for" }
        // The submenu must hold exactly one item; `MyCardPreview` is left out as a preview.
        val child = group.menuComponents.single() as JMenuItem
        assertEquals("MyCard", child.text)

        child.doClick()
        assertEquals("Use the compose-preview-generator skill. Generate Compose previews for `MyCard` in ${ui.path}.", editorTabQuery(host))
      } finally {
        // Both openers are set on their classes, not on the host, so they are reset even when an
        // assertion above fails.
        FileEditorManager.opener = null
        ShowSettingsUtil.opener = null
      }
    }
}
