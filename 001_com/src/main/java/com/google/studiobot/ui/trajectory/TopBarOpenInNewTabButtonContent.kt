/*
 * Draws the open-in-new-tab button's content as the OpenNewTab action icon, passing label as its
 * content description.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.runtime.Composable

import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
internal fun OpenInNewTabButtonContent(label: String) {
    Icon(AllIconsKeys.Actions.OpenNewTab, label)
}
