/*
 * Holds the pieces for hosting Compose in the IDE's Swing UI. These are a composition local for
 * feature flags, a ComposePanel factory that wraps content in the Jewel theme and provides the
 * panel as LocalComponent, and a density override for Swing embedded in Compose.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import com.android.studio.ml.bot.StudioBotFlags
import org.jetbrains.jewel.foundation.LocalComponent
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** The feature switches the chat UI reads; the plug-in's registered flags unless a host provides others. */
val LocalStudioBotFlags = staticCompositionLocalOf { StudioBotFlags.getInstance() }

/** A Swing component showing [content] in the IDE's theme, with the panel as the host component. */
fun StudioBotComposePanel(content: @Composable () -> Unit): ComposePanel {
  val panel = ComposePanel()
  // Provides the panel itself as LocalComponent, so content inside it can reach its Swing host.
  panel.setContent { JewelTheme { CompositionLocalProvider(LocalComponent provides panel, content = content) } }
  return panel
}

/**
 * Gives [content] a density of one pixel per dp, keeping the font scale. Swing components embedded
 * in Compose scale themselves, so their Compose host must not scale them again.
 */
@Composable
fun ProvideUnscaledDensity(content: @Composable () -> Unit) {
  val fontScale = LocalDensity.current.fontScale
  // Density 1 makes one dp equal one pixel, while the kept fontScale still lets text follow the
  // user's font setting.
  CompositionLocalProvider(LocalDensity provides Density(1f, fontScale), content = content)
}
