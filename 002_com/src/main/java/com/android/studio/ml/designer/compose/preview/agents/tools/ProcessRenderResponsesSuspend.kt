/*
 * Converts render responses into two parallel lists, image blobs and semantics strings, with one
 * entry per response in the same order. For a success, semantics extraction and PNG encoding each
 * fail on their own into null, and the render result is disposed afterwards. An error response
 * adds null to both lists.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.datamodel.data.Blob

internal class ProcessRenderResponsesSuspend(
  private val responses: List<ComposeRenderer.ComposeRendererResponse>,
  private val handler: ShowInMemoryComposePreviewTool.Handler,
) {
  suspend operator fun invoke(): Pair<ArrayList<Blob?>, ArrayList<String?>> {
    val imageBlobs = ArrayList<Blob?>(responses.size)
    val semanticsList = ArrayList<String?>(responses.size)
    for (singleResponse in responses) {
      when (singleResponse) {
        is ComposeRenderer.ComposeRendererResponse.Success -> {
          try {
            val semantics =
              try {
                // If semantics extraction throws, only the semantics becomes null; the image is
                // still attempted.
                ViewInfoUtils.extractSemantics(singleResponse.renderResult.rootViews)
              } catch (e: Exception) {
                null
              }

            var blob: Blob? = null
            try {
              // A null byte array from the handler leaves the blob null, as a thrown exception
              // does.
              val bytes = handler.extractAndEncodeImage(singleResponse)
              if (bytes != null) {
                blob = handler.context.blobFactory.createBlob(bytes, "image/png")
              }
            } catch (e: Exception) {
              // Ignore
            }
            semanticsList.add(semantics)
            imageBlobs.add(blob)
          } finally {
            // Disposal runs only after both extraction steps have read from the render result.
            singleResponse.renderResult.dispose()
          }
        }
        is ComposeRenderer.ComposeRendererResponse.Error -> {
          semanticsList.add(null)
          imageBlobs.add(null)
        }
      }
    }
    return Pair(imageBlobs, semanticsList)
  }
}
