// Stand-in for the host's file type manager: the file types of the core's registry.
package com.intellij.openapi.fileTypes

object FileTypeManager {
  /**
   * Returns the registry, not a FileTypeManager.
   */
  @JvmStatic fun getInstance(): FileTypeRegistry = FileTypeRegistry.getInstance()
}
