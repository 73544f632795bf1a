// Stand-in for the platform's editor inlays (com.intellij.openapi.editor: InlayModel, Inlay,
// EditorCustomElementRenderer, Caret, LogicalPosition): elements shown between an editor's lines; the
// stand-in editor shows a component renderer's component below the line of its offset.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import javax.swing.JComponent

interface EditorCustomElementRenderer

/** Shows [component] in an inlay. */
class ComponentInlayRenderer<T : JComponent>(val component: T) : EditorCustomElementRenderer

interface Inlay<T : EditorCustomElementRenderer> : Disposable {
  val renderer: T

  /** Lays the inlay out again, after its size changed. */
  fun update()
}

interface InlayModel {
  fun <T : EditorCustomElementRenderer> addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, renderer: T): Inlay<T>?
}

interface Caret {
  val offset: Int
  val logicalPosition: LogicalPosition
}

/** A line and column of an editor, from 0. */
data class LogicalPosition(@JvmField val line: Int, @JvmField val column: Int)
