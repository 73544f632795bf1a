/*
 * Function object that is true only for ComposeRendererResponse.Error values, so null yields
 * false.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

object IsComposeRendererErrorPredicate : (Any?) -> Boolean {
  override operator fun invoke(response: Any?) =
    response is ComposeRenderer.ComposeRendererResponse.Error
}
