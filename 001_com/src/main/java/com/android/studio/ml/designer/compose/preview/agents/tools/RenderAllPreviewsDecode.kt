/*
 * Forwards a payload's image blobs to the controller's decodeImages and suspends until decoding
 * finishes.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

internal suspend fun decodePayloadImages(controller: ShowInMemoryComposePreviewToolController, payload: ShowInMemoryComposePreviewTool.Payload) {
  controller.decodeImages(payload.imageBlobs)
}
