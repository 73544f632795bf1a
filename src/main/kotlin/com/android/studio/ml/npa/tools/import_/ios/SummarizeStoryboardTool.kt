/*
 * Turns an Interface Builder storyboard or xib into a plain-text outline for the agent. The
 * handler parses the file through ImportedResourceWriter, and summarize walks the resulting DOM.
 * Scenes are elements whose tag ends in Controller and whose parent is an objects element. Each
 * scene gets a header line, an indented tree of its UI elements from outline, and one line per
 * segue. Segue targets are looked up in a map from scene ids to labels, so each segue names its
 * target scene's label, or the raw id when that id is not a scene.
 */
package com.android.studio.ml.npa.tools.import_.ios

import com.android.studio.ml.npa.tools.import_.common.ImportedResourceWriter
import com.google.studiobot.agentsdk.tools.SimplePayload
import com.google.studiobot.agentsdk.tools.Tool
import com.google.studiobot.agentsdk.tools.ToolArgument
import com.google.studiobot.agentsdk.tools.ToolCallPayload
import com.google.studiobot.agentsdk.tools.ToolContext
import com.google.studiobot.agentsdk.tools.ToolDescription
import com.google.studiobot.agentsdk.tools.ToolHandler
import com.google.studiobot.agentsdk.tools.ToolResult
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import org.w3c.dom.Element

@ToolDescription(
  summary = "Summarizes an iOS storyboard or xib: its screens, their view hierarchy and the segues between them.",
  description = "Reads a .storyboard or .xib file and lists each scene's view controller (class, storyboard id), the initial one marked, " +
    "its UI elements as an indented tree with their texts, titles, images and custom classes, and its segues to other scenes. " +
    "Use it instead of reading the XML to plan the Compose screens and the navigation between them.",
)
@ToolResult(description = "An indented text outline of the scenes.")
class SummarizeStoryboardTool : Tool<SummarizeStoryboardTool.Args> {
  @Serializable
  data class Args(
    @ToolArgument(description = "Absolute path to the .storyboard or .xib file.")
    val storyboardPath: String,
  )

  override val name = "summarize_storyboard"
  override val isReadOnly = true
  override val serializationId = "SimplePayload_SummarizeStoryboardTool_v1"
  override val payloadSerializer: KSerializer<out ToolCallPayload<Args>>
    get() = SimplePayload.serializer(Args.serializer())

  override fun createHandler(context: ToolContext, args: Args): ToolHandler =
    ImportedResourceWriter.handler(args, "Summarizing ${File(args.storyboardPath).name}", "Storyboard summarized.") {
      summarize(File(args.storyboardPath))
    }

  internal fun summarize(file: File): String {
    val document = ImportedResourceWriter.parseXml(file)
    // The root's initialViewController attribute holds the id of the starting scene, which is
    // compared with each controller's id below.
    val initial = document.getAttribute("initialViewController")
    // Only controllers directly under an objects element count as scenes. A controller nested
    // anywhere else is not listed, and outline stops when it reaches one.
    val controllers = document.descendants().filter { it.parentNode is Element && (it.parentNode as Element).tagName == "objects" && it.tagName.endsWith("Controller") }
    // When two scenes share an id, the later controller's label wins, because associate overwrites
    // earlier keys.
    val names = controllers.associate { it.getAttribute("id") to label(it) }
    val out = StringBuilder("${file.name}: ${controllers.size} scene(s)\n")
    for (controller in controllers) {
      out.append("Scene ${names[controller.getAttribute("id")]}")
      if (controller.getAttribute("id") == initial) out.append(" (initial)")
      out.append('\n')
      // Depth 1 indents the scene's elements two spaces under its header.
      outline(controller, 1, out)
      // Segues are collected from every descendant, so a segue inside a nested view or cell still
      // lists under its scene. Each one prints as its kind, its identifier in quotes when set, and
      // its target, e.g. segue show "details" -> viewController customClass="DetailVC".
      controller.descendants().filter { it.tagName == "segue" }.forEach { segue ->
        out.append("  segue ${segue.getAttribute("kind")}").append(segue.getAttribute("identifier").takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: "")
          .append(" -> ${names[segue.getAttribute("destination")] ?: segue.getAttribute("destination")}\n")
      }
    }
    // When no element qualifies as a scene, the whole tree is outlined from the root's children at
    // depth 0, so top-level views still appear.
    if (controllers.isEmpty()) document.children().forEach { outline(it, 0, out) }
    return out.toString()
  }

  /**
   * Prints only the shown elements but still descends through hidden ones without raising the
   * depth. A label inside a hidden container therefore sits one level under its nearest shown
   * ancestor.
   */
  private fun outline(element: Element, depth: Int, out: StringBuilder) {
    for (child in element.children()) {
      // By precedence this reads as (tag in UI_TAGS) or (tag is view and has a customClass), so a
      // plain view without a customClass is walked through but not printed.
      val shown = child.tagName in UI_TAGS || child.tagName == "view" && child.hasAttribute("customClass")
      if (shown) out.append("  ".repeat(depth)).append(label(child)).append('\n')
      // Recursion stops at segues and at nested controllers, so a child controller's elements
      // never print inside its parent's tree.
      if (child.tagName != "segue" && !child.tagName.endsWith("Controller")) outline(child, if (shown) depth + 1 else depth, out)
    }
  }

  /**
   * Builds the tag followed by whichever known attributes are set, in a fixed order. It then adds
   * the title of the first state child that has one, e.g. <button><state title="OK"/></button>
   * gives button title="OK".
   */
  private fun label(element: Element): String {
    val attributes = listOf("customClass", "storyboardIdentifier", "title", "text", "placeholder", "image", "axis")
      .filter { element.hasAttribute(it) }.map { "$it=\"${element.getAttribute(it)}\"" }
    val title = element.children().firstOrNull { it.tagName == "state" && it.hasAttribute("title") }?.let { listOf("title=\"${it.getAttribute("title")}\"") }
    return (listOf(element.tagName) + attributes + title.orEmpty()).joinToString(" ")
  }

  /**
   * childNodes also returns text and comment nodes; only Element nodes are kept.
   */
  private fun Element.children(): List<Element> = (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }

  /**
   * Pre-order traversal: each child comes before its own descendants, so scenes and segues keep
   * document order.
   */
  private fun Element.descendants(): List<Element> = children().flatMap { listOf(it) + it.descendants() }

  private companion object {
    /**
     * Tags that outline prints. Any other tag is walked through silently unless it is a view with
     * a customClass.
     */
    val UI_TAGS = setOf(
      "label", "button", "textField", "textView", "imageView", "tableView", "tableViewCell", "collectionView", "collectionViewCell",
      "stackView", "switch", "slider", "segmentedControl", "navigationBar", "navigationItem", "barButtonItem", "tabBar", "tabBarItem",
      "scrollView", "wkWebView", "mapView", "pickerView", "datePicker", "activityIndicatorView", "progressView", "searchBar", "pageControl", "stepper",
    )
  }
}
