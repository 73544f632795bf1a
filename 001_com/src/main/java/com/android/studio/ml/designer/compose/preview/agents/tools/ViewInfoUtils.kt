/*
 * Turns view hierarchies into indented text, one line per view, with bounds and any escaped
 * accessibility text. extractSemantics walks each root depth-first into one shared StringBuilder,
 * and each nesting level adds two spaces of indent.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.idea.uibuilder.scene.getAccessibilityText
import com.android.tools.rendering.RenderService
import com.intellij.openapi.util.text.StringUtil

object ViewInfoUtils {

  fun extractSemantics(
    rootViews: List<ViewInfo>
  ): String {
    val sb = StringBuilder()
    rootViews.forEach { traverse(sb, it, 0, 0, 0) }
    return sb.toString()
  }

  private fun traverse(
    sb: StringBuilder,
    view: ViewInfo,
    level: Int,
    offsetX: Int,
    offsetY: Int
  ) {
    val safeView = RenderService.getSafeBounds(view)
    // Bounds become absolute by adding the parent's absolute left and top; a child at left 10
    // inside a parent at left 20 prints left 30.
    val left = offsetX + safeView.left
    val top = offsetY + safeView.top
    val right = offsetX + safeView.right
    val bottom = offsetY + safeView.bottom

    val className = safeView.className
    // A name like a.b.Text prints Text; a null name or one ending in a dot prints View.
    val typeName = className?.substringAfterLast('.')?.takeIf { it.isNotBlank() } ?: "View"

    val text = getAccessibilityText(safeView)

    val indent = "  ".repeat(level)
    sb.append("$indent$typeName (left: $left, top: $top, right: $right, bottom: $bottom)")

    if (text != null && text.isNotBlank()) {
      sb.append(" text=\"${StringUtil.escapeStringCharacters(text)}\"")
    }

    sb.append("\n")

    safeView.children.forEach { child ->
      traverse(sb, child, level + 1, left, top)
    }
  }
}
