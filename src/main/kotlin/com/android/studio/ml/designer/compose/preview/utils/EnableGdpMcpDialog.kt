/*
 * Asks the user once whether the preview agent may use the developer documentation lookup. The
 * answer is stored as "true" or "false" in application-level PropertiesComponent, and isEnabled
 * reads it back.
 */
package com.android.studio.ml.designer.compose.preview.utils

import com.android.studio.ml.StudioGeminiBundle.Companion.message
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

/**
 * Offers, once, to let the agent look up developer documentation while it changes a preview's UI; the answer is kept
 * for the application, so the question is not asked again.
 */
class EnableGdpMcpDialog(@Suppress("unused") private val project: Project) {
  /**
   * Returns at once when any answer is stored, so a stored "false" also stops the question. It
   * shows a modal dialog, so call it on the UI thread.
   */
  fun showDialogIfNeeded() {
    val properties = PropertiesComponent.getInstance()
    if (properties.getValue(ENABLED_KEY) != null) return
    val answer = Messages.showOkCancelDialog(message("designer.gdp.mcp.dialog.message"), message("designer.gdp.mcp.dialog.title"), "Enable", "Not Now", null)
    // Only the Enable button gives Messages.OK; Not Now and closing the dialog both store "false".
    properties.setValue(ENABLED_KEY, (answer == Messages.OK).toString())
  }

  companion object {
    /**
     * Key of the stored answer. getBoolean reads an unset key as false, so the lookup stays off
     * until the user agrees.
     */
    const val ENABLED_KEY = "sml.designer.gdpMcp.enabled"

    /** Whether the user let the agent use the documentation lookup. */
    fun isEnabled(): Boolean = PropertiesComponent.getInstance().getBoolean(ENABLED_KEY)
  }
}
