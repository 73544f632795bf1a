// Stand-in for Jewel's markdown locals (org.jetbrains.jewel.markdown.extensions): the processor and
// the theme's markdown styling used by the Markdown composables.
package org.jetbrains.jewel.markdown.extensions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.processing.MarkdownProcessor
import org.jetbrains.jewel.markdown.rendering.MarkdownStyling

val LocalMarkdownProcessor = staticCompositionLocalOf { MarkdownProcessor() }

val JewelTheme.Companion.markdownStyling: MarkdownStyling
  /**
   * Built from the theme on every read here, whereas Jewel reads it from a provided composition
   * local.
   */
  @Composable @ReadOnlyComposable get() = MarkdownStyling.create(defaultTextStyle, editorTextStyle, globalColors, isDark)
