/*
 * Turns renderer responses into two parallel lists, image blobs and semantics strings, with one
 * entry per response in input order and null for Error responses or failed extraction. Each
 * Success render result is disposed right after it is handled. The outer finally disposes whatever
 * remains if the loop exits early, for example on cancellation.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.datamodel.data.Blob
import com.intellij.openapi.progress.ProcessCanceledException
import java.util.concurrent.CancellationException

/**
 * Extracts semantics and a [Blob] for each [RenderResult] in [responses].
 *
 * All [RenderResult]s in the given list will be disposed after this call.
 */
suspend fun processRenderResponses(
  responses: List<ComposeRenderer.ComposeRendererResponse>,
  handler: ShowInMemoryComposePreviewTool.Handler,
): Pair<List<Blob?>, List<String?>> {
  val imageBlobs = ArrayList<Blob?>(responses.size)
  val semanticsList = ArrayList<String?>(responses.size)
  // Index of the first response whose render result has not been disposed yet; the outer finally
  // starts here so no result is disposed twice.
  var nextUndisposedIndex = 0
  try {
    for ((index, response) in responses.withIndex()) {
      when (response) {
        is ComposeRenderer.ComposeRendererResponse.Success -> {
          var semantics: String? = null
          var blob: Blob? = null
          try {
            // Cancellation exceptions are rethrown so coroutine or IntelliJ progress cancellation
            // propagates; any other failure just leaves this entry null.
            semantics = try {
              ViewInfoUtils.extractSemantics(response.renderResult.rootViews)
            } catch (e: CancellationException) {
              throw e
            } catch (e: ProcessCanceledException) {
              throw e
            } catch (e: Exception) { null }
            blob = try {
              val bytes = handler.extractAndEncodeImage(response)
              if (bytes != null) {
                // A failed blob creation Result becomes null instead of throwing.
                handler.context.blobFactory.createBlob(bytes, "image/png").getOrNull()
              } else null
            } catch (e: CancellationException) {
              throw e
            } catch (e: ProcessCanceledException) {
              throw e
            } catch (e: Exception) { null }
          } finally {
            response.renderResult.dispose()
            // Set in finally so this already disposed result is skipped by the outer cleanup even
            // when extraction throws.
            nextUndisposedIndex = index + 1
          }

          semanticsList.add(semantics)
          imageBlobs.add(blob)
        }
        is ComposeRenderer.ComposeRendererResponse.Error -> {
          nextUndisposedIndex = index + 1
          semanticsList.add(null)
          imageBlobs.add(null)
        }
      }
    }
  } finally {
    // Dispose only the results not yet processed (may be fewer than all items)
    for (i in nextUndisposedIndex until responses.size) {
      // With three responses and a cancellation during the second, the index is 2 here, so only
      // the third result gets disposed.
      val response = responses[i]
      if (response is ComposeRenderer.ComposeRendererResponse.Success) {
        response.renderResult?.dispose()
      }
    }
  }
  return Pair(imageBlobs, semanticsList)
}
