package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ButtonState

object StudioBotComposeUi {

  object Timeline {

    object EmptyState {

      // Styles for the sample chat queries shown in the timeline's empty state; values are
      // looked up from the current theme and recomputed when the theme changes.
      object SampleChatQuery {

        /**
         * A missing theme key yields Dp.Unspecified, which takeOrElse replaces with the 8.dp
         * default.
         */
        val samplesGapHeight: Dp
          @Composable
          get() = JewelTheme.name.let {
            remember(it) {
              retrieveIntAsDpOrUnspecified("Timeline.EmptyState.samplesGapHeight")
                .takeOrElse { 8.dp }
            }
          }

        /**
         * Corner, border width and padding read the Timeline.LinkLabel theme keys, not EmptyState
         * ones, so the theme's link label metrics apply here too.
         */
        val cornerSize: CornerSize
          @Composable
          get() = JewelTheme.name.let {
            remember(it) {
              retrieveArcAsCornerSizeOrDefault(
                "Timeline.LinkLabel.cornerRadius",
                CornerSize(4.dp),
              )
            }
          }

        val borderWidth: Dp
          @Composable
          get() = JewelTheme.name.let {
            remember(it) {
              retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.borderWidth")
                .takeOrElse { 1.dp }
            }
          }

        val padding: PaddingValues
          @Composable
          get() = JewelTheme.name.let {
            remember(it) {
              retrieveInsetsAsPaddingValues(
                "Timeline.LinkLabel.insets",
                PaddingValues(
                  horizontal = 12.dp,
                  vertical = 8.dp,
                ),
              )
            }
          }

        /**
         * Each time the state or theme changes, this returns a new State that is never written, so
         * its value stays fixed for that pair.
         */
        @Composable
        fun backgroundFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> {
          // The cache is keyed on state and theme name only. isDark is read only when the entry is
          // computed, so passing a different isDark with the same state and theme returns the
          // cached color.
          return remember(state, JewelTheme.name) {
            mutableStateOf(
              when {
                // Pressed is tested before hovered, so a button that is both pressed and hovered
                // gets the pressed color.
                state.isPressed -> retrieveColor(
                  "Timeline.LinkLabel.backgroundPressed",
                  fallbackKey = if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray10",
                  fallbackColor = if (isDark) Color(0xFF4E5157) else Color(0xFFD3D5DB),
                )

                state.isHovered -> retrieveColor(
                  "Timeline.LinkLabel.backgroundHovered",
                  fallbackKey = if (isDark) "ColorPalette.Gray4" else "ColorPalette.Gray11",
                  fallbackColor = if (isDark) Color(0xFF43454A) else Color(0xFFDFE1E5),
                )

                else -> retrieveColor(
                  "Timeline.LinkLabel.backgroundNormal",
                  fallbackKey = if (isDark) "ColorPalette.Gray3" else "ColorPalette.Gray12",
                  fallbackColor = if (isDark) Color(0xFF393B40) else Color(0xFFEBECF0),
                )
              }
            )
          }
        }

        @Composable
        fun contentFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> {
          return remember(state, JewelTheme.name) {
            mutableStateOf(
              when {
                // Disabled is checked first and overrides everything else; pressed and hovered
                // never change the content color.
                !state.isEnabled -> retrieveColor(
                  "Timeline.LinkLabel.foregroundDisabled",
                  fallbackKey = "ColorPalette.Gray8",
                  fallbackColor = if (isDark) Color(0xFF868A91) else Color(0xFFA8ADBD),
                )

                else -> retrieveColor(
                  "Timeline.LinkLabel.foregroundNormal",
                  fallbackKey = if (isDark) "ColorPalette.Gray12" else "ColorPalette.Gray1",
                  fallbackColor = if (isDark) Color(0xFFDFE1E5) else Color.Black,
                )
              }
            )
          }
        }

        /**
         * Pressed and hovered share one border color. Every other state, including disabled, uses
         * the normal border.
         */
        @Composable
        fun borderFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> {
          return remember(state, JewelTheme.name) {
            mutableStateOf(
              if (state.isPressed || state.isHovered) {
                retrieveColor(
                  "Timeline.LinkLabel.borderHovered",
                  fallbackKey = if (isDark) "ColorPalette.Gray6" else "ColorPalette.Gray8",
                  fallbackColor = if (isDark) Color(0xFF5A5D63) else Color(0xFFA8ADBD),
                )
              }
              else {
                retrieveColor(
                  "Timeline.LinkLabel.borderNormal",
                  fallbackKey = if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray9",
                  fallbackColor = if (isDark) Color(0xFF4E5157) else Color(0xFFC9CCD6),
                )
              }
            )
          }
        }
      }
    }
  }
}
