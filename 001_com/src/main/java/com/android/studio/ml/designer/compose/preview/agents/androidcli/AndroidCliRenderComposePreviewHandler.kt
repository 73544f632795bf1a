/*
 * Handles the CLI render-compose-preview command. It decodes the protobuf request, runs
 * AndroidCliRenderComposePreviewTool to completion, and returns an encoded response, or throws
 * with the tool's error text.
 */
package com.android.studio.ml.designer.compose.preview.agents.androidcli

import com.android.cliserver.CliActionHandler
import com.android.tools.idea.cli.studio.CommandType
import com.android.tools.idea.cli.studio.RenderComposePreviewRequest
import com.android.tools.idea.cli.studio.renderComposePreviewResponse
import com.google.protobuf.ByteString
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking

class AndroidCliRenderComposePreviewHandler : CliActionHandler {
  /**
   * Binds this handler to the RENDER_COMPOSE_PREVIEW command number.
   */
  override val type: Int = CommandType.RENDER_COMPOSE_PREVIEW.number

  override fun handle(projectLookup: () -> Project, request: ByteArray): ByteArray {
    val project = projectLookup()
    val parsedRequest = RenderComposePreviewRequest.parseFrom(request)

    // handle is not a suspend function, so runBlocking holds the calling thread until the render
    // finishes.
    val result = runBlocking {
      AndroidCliRenderComposePreviewTool(
        project,
        parsedRequest.filePath,
        parsedRequest.composable,
        parsedRequest.verbose
      )
        .run()
    }

    // Any tool error aborts with an exception, so a response is only built on success.
    if (result.error != null) {
      throw Exception(result.error)
    }

    return renderComposePreviewResponse {
      // Null results leave the matching response fields unset.
      if (result.imageBlob != null) {
        imageData = ByteString.copyFrom(result.imageBlob)
      }

      if (result.semantics != null) {
        this.semantics = result.semantics
      }
    }
    .toByteArray()
  }
}
