/*
 * Keeps, per project, the last rendered PNG of each preview, so a new render can be compared with
 * the previous one, and lists the views the render card offers for that comparison.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

/** The last PNG rendered per preview ("path:name" or "path:name:index"), so the next render shows what changed. */
@Service(Service.Level.PROJECT)
class RenderComposePreviewCache {
  /**
   * A put for an existing key replaces the stored image, and nothing here ever removes an entry.
   */
  private val images = ConcurrentHashMap<String, ByteArray>()

  fun get(key: String): ByteArray? = images[key]

  fun put(key: String, bytes: ByteArray) {
    images[key] = bytes
  }

  companion object {
    fun getInstance(project: Project): RenderComposePreviewCache = project.service()
  }
}

/** The views of the render card's comparison, in their tab order. */
enum class ScreenshotViewMode(val displayText: String) {
  NEW("New"),
  SPLIT_VIEW("Split"),
  DIFF("Diff"),
}
