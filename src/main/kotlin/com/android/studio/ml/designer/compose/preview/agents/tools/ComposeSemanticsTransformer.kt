/*
 * Turns a rendered UI's semantics tree into indented text, one line per node, with each node's
 * bounds scaled into the image's pixel space and its non-blank text quoted.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.tools.rendering.SemanticsNode
import com.intellij.openapi.util.text.StringUtil
import kotlin.math.roundToInt

/** Writes a rendered UI's semantics tree as text for the model: one indented line per node, in the image's pixels. */
object ComposeSemanticsTransformer {
  fun transformSemantics(semanticsNode: SemanticsNode, imageWidth: Int): String {
    val rootWidth = semanticsNode.right - semanticsNode.left
    // Scale maps the root's width onto the image width: a root 400 units wide in a 1000-pixel
    // image gives 2.5, so a node left edge at 10 is written as 25. With a zero or negative width
    // on either side the bounds are written unscaled.
    val scale = if (rootWidth > 0 && imageWidth > 0) imageWidth.toDouble() / rootWidth else 1.0
    val sb = StringBuilder()
    fun append(node: SemanticsNode, level: Int) {
      // Each bound is scaled and rounded on its own, so a node's width as written can differ by a
      // pixel from its scaled width.
      val (left, top, right, bottom) = listOf(node.left, node.top, node.right, node.bottom).map { (it * scale).roundToInt() }
      sb.append("  ".repeat(level)).append("Node (left: $left, top: $top, right: $right, bottom: $bottom)")
      // Escaping keeps quotes and line breaks in the text from breaking the one-line-per-node
      // layout.
      node.text?.takeIf { it.isNotBlank() }?.let { sb.append(" text=\"${StringUtil.escapeStringCharacters(it)}\"") }
      sb.append("\n")
      node.children.forEach { append(it, level + 1) }
    }
    append(semanticsNode, 0)
    return sb.toString()
  }
}
