/*
 * Draws the new-conversation button's content as the standard Add icon, using label as its content
 * description.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.runtime.Composable

import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
internal fun NewConversationButtonContent(label: String) {
    Icon(AllIconsKeys.General.Add, contentDescription = label)
}
