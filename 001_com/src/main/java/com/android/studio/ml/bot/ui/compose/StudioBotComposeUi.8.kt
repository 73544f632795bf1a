package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Helper class retrieving values for Studio Bot UI from the user/Studio theme.
 *
 * Uses the hardcoded values as a fallback if Studio Bot-specific theme overrides aren't present,
 * and aims to do the minimum amount of work retrieving theme values.
 */
object StudioBotComposeUi {
  object Timeline {
    object QueryBox {
      val maxTextAreaHeight: Dp
        @Composable
        get() {
          val name = JewelTheme.name
          // Keyed on the theme name so the theme lookup runs once per theme and runs again only
          // when the user switches themes.
          return remember(name) { maxTextAreaHeight() }
        }

      /**
       * A plain non-composable function, so tests can read the value without a composition; the
       * getter above only caches its result.
       */
      @VisibleForTesting
      fun maxTextAreaHeight(): Dp =
        retrieveIntAsDpOrUnspecified("QueryBar.maxTextAreaHeight").takeOrElse { 200.dp }

      /**
       * Delegates to UserInputArea so the query box and the input area always share one border
       * width; change it there.
       */
      val borderWidth: Dp
        @Composable
        get() = UserInputArea.borderWidth

      val textToolbarGapHeight: Dp
        @Composable
        get() {
          val name = JewelTheme.name
          return remember(name) {
            retrieveIntAsDpOrUnspecified("QueryBar.textToolbarGapHeight").takeOrElse { 4.dp }
          }
        }

      val cornerSize: CornerSize
        @Composable
        get() {
          val name = JewelTheme.name
          // Also keyed on the theme name, so a new theme's corner radius takes effect without
          // restarting.
          return remember(name) {
            retrieveArcAsCornerSizeOrDefault("QueryBar.cornerRadius", CornerSize(4.dp))
          }
        }

      /**
       * Shares the input area's background rather than reading its own theme key.
       */
      val background: Color
        @Composable get() = UserInputArea.background

      val borderColor: Color
        @Composable get() = UserInputArea.borderColor

      val chipColor: Color
        @Composable
        get() {
          return rememberColor(
            key = "QueryBar.pillColor",
            darkFallbackKey = "ColorPalette.Gray4",
            darkDefault = Color(0xFF43454A),
            lightFallbackKey = "ColorPalette.Gray11",
            lightDefault = Color(0xFFDFE1E5),
          )
        }

      val chipColorHover: Color
        @Composable
        get() {
          return rememberColor(
            key = "QueryBar.pillColor.hovered",
            darkFallbackKey = "ColorPalette.Gray3",
            darkDefault = Color(0xFF393B40),
            lightFallbackKey = "ColorPalette.Gray10",
            lightDefault = Color(0xFFD3D5DB),
          )
        }

      val chipColorPressed: Color
        @Composable
        get() {
          return rememberColor(
            key = "QueryBar.pillColor.pressed",
            darkFallbackKey = "ColorPalette.Gray2",
            darkDefault = Color(0xFF2B2D30),
            lightFallbackKey = "ColorPalette.Gray9",
            lightDefault = Color(0xFFC9CCD6),
          )
        }

      val completionPopupMaxWidth: Dp
        @Composable
        get() {
          val name = JewelTheme.name
          return remember(name) {
            // A missing maxWidth falls back to the older width key, and only when both are absent
            // does it use 750.dp.
            retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.maxWidth")
              .takeOrElse { retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.width") }
              .takeOrElse { 750.dp }
          }
        }

      val completionPopupMinWidth: Dp
        @Composable
        get() {
          val name = JewelTheme.name
          return remember(name) {
            retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.minWidth")
              .takeOrElse { 250.dp }
          }
        }

      val completionPopupMaxHeight: Dp
        @Composable
        get() {
          val name = JewelTheme.name
          return remember(name) {
            retrieveIntAsDpOrUnspecified("QueryBar.CompletionPopup.maxHeight")
              .takeOrElse { 400.dp }
          }
        }

      /** Padding for the first and last lines of a multi-line query box. */
      val multilineLinePadding: Dp
        @Composable
        get() {
          val name = JewelTheme.name
          return remember(name) {
            retrieveIntAsDpOrUnspecified("QueryBar.multilineLinePadding").takeOrElse { 4.dp }
          }
        }
    }

  }
}
