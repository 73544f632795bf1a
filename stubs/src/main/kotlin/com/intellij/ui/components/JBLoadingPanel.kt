// Stand-in for the platform's loading panel (com.intellij.ui.components.JBLoadingPanel): its content
// in a layered pane, with a "Loading…" layer over it while loading.
package com.intellij.ui.components

import com.intellij.openapi.Disposable
import java.awt.BorderLayout
import java.awt.Color
import java.awt.LayoutManager
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * parent is ignored here, while the platform's loading panel ties its lifetime to that Disposable.
 */
class JBLoadingPanel(layout: LayoutManager?, parent: Disposable) : JPanel(BorderLayout()) {
  val contentPanel = JPanel(layout ?: BorderLayout())
  private val loadingLayer =
    JLabel("Loading…", SwingConstants.CENTER).apply {
      isOpaque = true
      background = Color(255, 255, 255, 170)
      isVisible = false
    }

  init {
    add(JBLayeredPane().apply {
      add(contentPanel, JBLayeredPane.DEFAULT_LAYER)
      add(loadingLayer, JBLayeredPane.DRAG_LAYER)
    })
  }

  val isLoading: Boolean
    get() = loadingLayer.isVisible

  fun startLoading() {
    loadingLayer.isVisible = true
  }

  fun stopLoading() {
    loadingLayer.isVisible = false
  }
}
