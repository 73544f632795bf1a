package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.studio.ml.designer.compose.preview.agents.editorTabQuery
import com.android.studio.ml.designer.compose.preview.agents.writeSampleApp
import com.google.aiplugin.agents.tools.ToolTestHost
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.vfs.LocalFileSystem
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class GenerateSingleComposePreviewForFileActionTest {
  @Test
  fun `the group offers Ui kt's non-preview composable, whose action asks the preview generator skill in an editor tab`() =
    ToolTestHost().use { host ->
      writeSampleApp(host)
      val ui = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(host.file("app/src/main/java/com/example/Ui.kt"))!!
      val data = mapOf(CommonDataKeys.PROJECT.name to host.project, CommonDataKeys.VIRTUAL_FILE.name to ui)
      val group = ActionManager.getInstance().getAction("Android.Designer.GenerateSingleComposePreviewForFileAction") as ActionGroup
      val e = AnActionEvent.createEvent(group, DataContext { data[it] }, "EditorPopup").also(group::update)
      assertTrue(e.presentation.isEnabledAndVisible)
      val child = group.getChildren(e).single()
      assertEquals("MyCard", child.templatePresentation.text)

      child.actionPerformed(AnActionEvent.createEvent(child, DataContext { data[it] }, "EditorPopup"))
      assertEquals("Use the compose-preview-generator skill. Generate Compose previews for `MyCard` in ${ui.path}.", editorTabQuery(host))
    }
}
