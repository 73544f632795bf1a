/*
 * Supplies the content for a diff-viewer icon button: the Checked action icon. The tooltip text
 * given at construction becomes the icon's content description.
 */
package com.google.tools.aiplugin.editor.changereview.editor.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButtonState
import org.jetbrains.jewel.ui.icons.AllIconsKeys

private class ComposeDiffViewerCheckedIcon(private val tooltipText: String) {
  @Composable
  fun BoxScope.invoke(it: IconButtonState) {
    Icon(AllIconsKeys.Actions.Checked, tooltipText)
  }
}
