package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconButtonState
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Add icon for the new-conversation button; the label doubles as its content description.
 */
private class TopBarNewConversationButtonContent(private val label: String) {
  @Composable
  fun BoxScope.invoke(it: IconButtonState) {
    Icon(AllIconsKeys.General.Add, contentDescription = label)
  }
}
