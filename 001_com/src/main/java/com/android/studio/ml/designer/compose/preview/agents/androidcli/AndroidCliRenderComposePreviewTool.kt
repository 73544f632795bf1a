/*
 * Turns a file path and composable name into a rendered PNG plus semantics text. The path is first
 * resolved to a virtual file. The composable is then rendered with an accessibility-based
 * hierarchy parser, and each renderer outcome becomes a Result. The verbose flag chooses between
 * the renderer's raw error message and its user-facing message.
 */
package com.android.studio.ml.designer.compose.preview.agents.androidcli

import com.android.studio.ml.designer.compose.preview.agents.tools.ComposeRenderer
import com.android.studio.ml.designer.compose.preview.agents.tools.ComposeRenderer.ComposeRendererResponse
import com.android.studio.ml.designer.compose.preview.agents.tools.ViewInfoUtils
import com.android.tools.idea.uibuilder.scene.getAccessibilityBasedHierarchyParser
import com.android.tools.rendering.RenderAsyncActionExecutor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import java.io.ByteArrayOutputStream
import java.nio.file.Paths
import javax.imageio.ImageIO

/**
 * Renders a composable from a file for Android CLI calls of the type [com.android.tools.idea.cli.studio.CommandType.RENDER_COMPOSE_PREVIEW].
 */
class AndroidCliRenderComposePreviewTool(
  private val project: Project,
  private val filePath: String,
  private val composableName: String,
  private val verbose: Boolean,
) {
  /**
   * On failure only error is set; on success imageBlob and semantics are filled instead.
   */
  data class Result(
    val imageBlob: ByteArray? = null,
    val semantics: String? = null,
    val error: String? = null,
  )

  internal suspend fun run(): Result {
    val file = run {
      val file = Paths.get(filePath)
      // Passing true lets VfsUtil refresh the virtual file system if the path is not yet known to
      // it.
      VfsUtil.findFile(file, true)
    }
      ?: return Result(error = "File could not be found")

    val result = ComposeRenderer.render(
      project,
      composableName,
      file,
      true,
      customViewInfoParser = getAccessibilityBasedHierarchyParser(),
      renderTopic = RenderAsyncActionExecutor.RenderingTopic.AI_GENERATED_PREVIEW,
    )
    when (result) {
      is ComposeRendererResponse.Success -> {
        // The rendered image copy can be null, and that case is reported as an error rather than
        // producing an empty image.
        val image = result.renderResult.renderedImage.copy ?: return Result(error = "Failed to get rendered image")
        // The image is PNG-encoded in memory, and use closes the stream after its bytes are taken.
        val imageBlob = ByteArrayOutputStream().use { outputStream ->
          ImageIO.write(image, "png", outputStream)
          outputStream.toByteArray()
        }
        // The semantics come from the root views produced by the accessibility-based parser passed
        // to render.
        val semantics = ViewInfoUtils.extractSemantics(result.renderResult.rootViews)
        return Result(imageBlob = imageBlob, semantics = semantics)
      }
      is ComposeRendererResponse.Error -> return Result(error = if (verbose) result.errorMessage else result.toUserFacingMessage())
    }
  }
}
