// Stand-in for the platform's BrowserHyperlinkListener: opens an activated link in the browser.
package com.intellij.ui

import com.intellij.ide.BrowserUtil
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

class BrowserHyperlinkListener : HyperlinkListener {
  override fun hyperlinkUpdate(e: HyperlinkEvent) {
    if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) e.url?.let { BrowserUtil.browse(it.toString()) }
  }

  companion object {
    @JvmField val INSTANCE = BrowserHyperlinkListener()
  }
}
