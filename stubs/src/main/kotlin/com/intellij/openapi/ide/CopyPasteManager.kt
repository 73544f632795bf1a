// Stand-in for the platform's clipboard manager: the system clipboard's contents.
package com.intellij.openapi.ide

import java.awt.Toolkit
import java.awt.datatransfer.Transferable

class CopyPasteManager {
  val contents: Transferable?
    get() = runCatching { Toolkit.getDefaultToolkit().systemClipboard.getContents(null) }.getOrNull()

  companion object {
    private val instance = CopyPasteManager()

    @JvmStatic fun getInstance(): CopyPasteManager = instance
  }
}
