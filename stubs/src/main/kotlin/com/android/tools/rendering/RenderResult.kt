// Stand-in for the Android IDE's render results (com.android.tools.rendering): the image, the root
// views, the problems logged while rendering, the configuration rendered in and the accessibility
// (semantics) tree of what was drawn.
package com.android.tools.rendering

import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.configurations.Configuration
import java.awt.image.BufferedImage

enum class ProblemSeverity { INFO, WARNING, ERROR }

class RenderProblem(val severity: ProblemSeverity, val throwable: Throwable?)

class RenderLogger {
  val messages: MutableList<RenderProblem> = mutableListOf()

  val missingClasses: MutableSet<String> = mutableSetOf()

  fun hasErrors(): Boolean = missingClasses.isNotEmpty() || messages.any { it.severity == ProblemSeverity.ERROR }
}

class RenderContext(val configuration: Configuration)

class RenderedImage(@Volatile private var image: BufferedImage?) {
  val width: Int
    get() = image?.width ?: 0

  /** A copy of the image, or null if nothing was drawn. */
  val copy: BufferedImage?
    get() = image?.let { BufferedImage(it.colorModel, it.copyData(null), it.isAlphaPremultiplied, null) }

  fun dispose() {
    image = null
  }
}

class RenderResult(
  val logger: RenderLogger,
  val renderContext: RenderContext?,
  val renderResult: Result,
  val rootViews: List<ViewInfo>,
  val renderedImage: RenderedImage,
  val accessibilityData: SemanticsNode? = null,
) {
  val imageWidth: Int
    get() = renderedImage.width

  /** Releases the image. */
  fun dispose() = renderedImage.dispose()

  class Result(val exception: Throwable?, val errorMessage: String?) {
    val isSuccess: Boolean
      get() = exception == null && errorMessage == null
  }
}

object RenderAsyncActionExecutor {
  enum class RenderingTopic { NOT_SPECIFIED, AI_GENERATED_PREVIEW, DYNAMIC_CHAT_RENDER }
}

/** A node of the rendered UI's semantics tree: its text and its bounds in the image's pixels. */
class SemanticsNode(val text: String?, val left: Int, val top: Int, val right: Int, val bottom: Int, val children: List<SemanticsNode> = emptyList())
