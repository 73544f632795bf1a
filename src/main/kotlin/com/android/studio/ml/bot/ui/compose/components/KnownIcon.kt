/*
 * Draws a KnownIcon, optionally wrapped in a tooltip. The when picks the drawing for each
 * KnownIcon subtype, so a new subtype needs its own branch there.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.KnownIcon
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

/** Draws [icon]; with a [tooltip], the tooltip shows while the pointer rests on it. */
@Composable
fun KnownIcon(icon: KnownIcon, modifier: Modifier = Modifier, contentDescription: String? = null, tooltip: String? = null) {
  // Wrapped in a composable lambda so the same drawing can be handed to Tooltip as its content or
  // called directly.
  val drawn = @Composable {
    when (icon) {
      is KeyedIcon -> Icon(key = icon.iconKey, contentDescription = contentDescription, modifier = modifier)
    }
  }
  // Without a tooltip the icon is drawn as is, with no hover behaviour.
  if (tooltip != null) Tooltip(tooltip = { Text(tooltip) }, content = drawn) else drawn()
}

/** Draws this icon. */
@Composable
fun KnownIcon.KnownIcon(modifier: Modifier = Modifier) = KnownIcon(this, modifier)
