// Stand-in for the Android IDE's preview renderer (com.android.tools.idea.preview.rendering): the host
// cannot run a device's layout library, so a render draws the preview's box at its size in dp (one
// pixel each), coloured from the composable's name, with the preview's name on it, under one root
// ComposeView, whose semantics node holds the drawn name.
package com.android.tools.idea.preview.rendering

import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.configurations.Configuration
import com.android.tools.rendering.RenderAsyncActionExecutor
import com.android.tools.rendering.RenderContext
import com.android.tools.rendering.RenderLogger
import com.android.tools.rendering.RenderResult
import com.android.tools.rendering.RenderedImage
import com.android.tools.rendering.SemanticsNode
import com.intellij.openapi.util.JDOMUtil
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.util.concurrent.CompletableFuture
import org.jetbrains.android.facet.AndroidFacet

/**
 * This stub ignores the class-loading, layout-scanner, preload, view-info parser, decoration,
 * transparent-background and rendering-topic arguments, all of which the IDE's renderer applies to
 * its render; here the image is always filled opaque.
 */
fun createRenderResultFuture(
  facet: AndroidFacet,
  file: VirtualFile,
  privateClassLoader: Boolean,
  useLayoutScanner: Boolean,
  classesToPreload: Collection<String>?,
  customViewInfoParser: ((Any?) -> List<ViewInfo>)?,
  showDecorations: Boolean,
  useTransparentBackground: Boolean,
  configure: (Configuration) -> Unit,
  renderingTopic: RenderAsyncActionExecutor.RenderingTopic,
): CompletableFuture<RenderResult> =
  CompletableFuture.supplyAsync {
    val configuration = Configuration(facet.module).also(configure)
    val layout = JDOMUtil.load(String(file.contentsToByteArray(), Charsets.UTF_8))
    val name = layout.getAttributeValue("tools:composableName").orEmpty()
    val label = layout.getAttributeValue("tools:previewName")?.ifEmpty { null } ?: name.substringAfterLast('.')
    val width = configuration.device?.widthDp ?: 360
    val height = configuration.device?.heightDp ?: 640
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    with(image.createGraphics()) {
      color = Color.getHSBColor((name.hashCode() and 0xffff) / 65536f, 0.45f, 0.85f)
      fillRect(0, 0, width, height)
      setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
      color = Color.BLACK
      font = Font(Font.SANS_SERIF, Font.BOLD, 14)
      drawString(label, 8, 8 + fontMetrics.ascent)
      dispose()
    }
    val root = ViewInfo("androidx.compose.ui.platform.ComposeView", null, 0, 0, width, height)
    RenderResult(RenderLogger(), RenderContext(configuration), RenderResult.Result(null, null), listOf(root), RenderedImage(image),
      SemanticsNode(null, 0, 0, width, height, listOf(SemanticsNode(label, 8, 8, width - 8, 28))))
  }
