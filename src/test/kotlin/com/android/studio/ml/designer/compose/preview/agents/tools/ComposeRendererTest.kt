/*
 * Calls ComposeRenderer.render directly on the sample app's Ui.kt inside a ToolTestHost. The
 * success path checks three things: the reported qualified name, the image size and the single
 * ComposeView root. Two error paths follow: a name that is no preview, and an index beyond the
 * previews found.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.studio.ml.designer.compose.preview.agents.writeSampleApp
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.wireless.android.sdk.stats.RenderToolEvent
import com.intellij.openapi.vfs.LocalFileSystem
import kotlin.test.Test
import kotlin.test.assertEquals

class ComposeRendererTest {
  @Test
  fun `a preview renders by its simple or qualified name at its size, and a missing one names the file's previews`() =
    ToolTestHost().use { host ->
      writeSampleApp(host)
      // render takes a VirtualFile, so the file that writeSampleApp wrote is looked up through the
      // local file system. The !! fails the test if the file is not found.
      val file = LocalFileSystem.getInstance().findFileByIoFile(host.file("app/src/main/java/com/example/Ui.kt"))!!
      host.run {
        // A simple name, a name qualified by the file class UiKt, and a padded call-like form all
        // resolve to the same preview. Each result is reported under its qualified name.
        for (name in listOf("MyCardPreview", "com.example.UiKt.MyCardPreview", " MyCardPreview() ")) {
          val response = ComposeRenderer.render(host.project, name, file) as ComposeRenderer.ComposeRendererResponse.Success
          assertEquals("Successfully rendered com.example.UiKt.MyCardPreview", response.successMessage)
          val image = response.renderResult.renderedImage.copy!!
          // The image size is 200 by 100 pixels.
          assertEquals(200 to 100, image.width to image.height)
          assertEquals(listOf("androidx.compose.ui.platform.ComposeView"), response.renderResult.rootViews.map { it.className })
        }
        // MyCard is a composable in the file but not a preview. The lookup fails, and the message
        // lists the previews that the file does have.
        val missing = ComposeRenderer.render(host.project, "MyCard", file) as ComposeRenderer.ComposeRendererResponse.Error
        assertEquals("Failed to find preview element 'MyCard' in Ui.kt. Previews in the file: MyCardPreview.", missing.errorMessage)
        assertEquals(RenderToolEvent.RenderError.ERROR_COMPONENT_NOT_FOUND, missing.status)
        // Only one preview matches this name, so index 1 finds nothing and returns its own
        // message.
        val index = ComposeRenderer.render(host.project, "MyCardPreview", file, previewIndex = 1) as ComposeRenderer.ComposeRendererResponse.Error
        assertEquals("Failed to find preview element at index 1.", index.errorMessage)
      }
    }
}
