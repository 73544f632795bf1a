// Stand-in for the Android IDE's hit test of a rendered Compose preview (com.android.tools.idea.compose.preview.util):
// the views of the scene under a point of the image.
package com.android.tools.idea.compose.preview.util

import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.idea.common.surface.SceneView
import com.intellij.openapi.diagnostic.Logger

/** The smallest views of [sceneView]'s last render that contain ([x], [y]); null when the scene has no views. */
fun getSmallestViewInfos(sceneView: SceneView, x: Int, y: Int, logger: Logger): List<ViewInfo>? {
  fun ViewInfo.contains() = x in left until right && y in top until bottom
  fun ViewInfo.all(): Sequence<ViewInfo> = sequenceOf(this) + children.asSequence().flatMap { it.all() }
  val hits = sceneView.sceneManager.viewInfos.asSequence().flatMap { it.all() }.filter { it.contains() }.toList()
  if (hits.isEmpty()) return null.also { logger.debug("No view at ($x, $y)") }
  val smallest = hits.minOf { (it.right - it.left) * (it.bottom - it.top) }
  return hits.filter { (it.right - it.left) * (it.bottom - it.top) == smallest }
}
