package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButtonState
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Open-in-new-tab icon; the label is passed as the icon's content description.
 */
private class TopBarOpenInNewTabButtonContent(private val label: String) {
  @Composable
  fun BoxScope.invoke(it: IconButtonState) {
    Icon(AllIconsKeys.Actions.OpenNewTab, label)
  }
}
