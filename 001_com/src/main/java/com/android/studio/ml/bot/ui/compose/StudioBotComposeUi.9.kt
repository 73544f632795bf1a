package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Theme-derived sizes and colors for the chat UI. Each value is read from the theme by key and
 * falls back to a hardcoded default.
 */
object StudioBotComposeUi {

  /** Timeline-related UI helpers. */
  object Timeline {

    object QueryBox {
      /** Vertical padding for Compose-based inline chips. */
      val inlineChipVerticalPadding: Dp
        /**
         * The theme name is the remember key, so the value is read again after a theme switch
         * instead of keeping the first theme's padding.
         */
        @Composable get() {
          val theme = JewelTheme.name
          return remember(theme) {
            // An unset theme key yields Unspecified, which takeOrElse replaces with 1dp.
            retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.verticalPadding").takeOrElse { 1.dp }
          }
        }

      /** Horizontal padding for Compose-based inline chips. */
      val inlineChipHorizontalPadding: Dp
        @Composable get() {
          val theme = JewelTheme.name
          return remember(theme) {
            retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.horizontalPadding").takeOrElse { 4.dp }
          }
        }

      /** Icon size for Compose-based inline chips, scaled with the density font scale. */
      val inlineChipIconSize: Dp
        /**
         * Both theme and fontScale are remember keys, so changing the font scale recomputes the
         * size.
         */
        @Composable get() {
          val fontScale = LocalDensity.current.fontScale
          val theme = JewelTheme.name
          return remember(theme, fontScale) {
            val base = retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.iconSize").takeOrElse { 16.dp }
            // The fallback is scaled too. For example, 16dp at fontScale 1.5 gives 24dp. The
            // paddings above are not scaled.
            base * fontScale
          }
        }

      /** Gap between inline chip elements, scaled with font scale. */
      val inlineChipElementSpacing: Dp
        @Composable get() {
          val fontScale = LocalDensity.current.fontScale
          val theme = JewelTheme.name
          return remember(theme, fontScale) {
            val base = retrieveIntAsDpOrUnspecified("QueryBar.InlineChip.elementSpacing").takeOrElse { 4.dp }
            base * fontScale
          }
        }

      /** Background color of the drop overlay. */
      val dropOverlayBackgroundColor: Color
        /**
         * The arguments are, in order, the theme key, the dark-theme fallback key and default, and
         * then the light-theme fallback key and default.
         */
        @Composable get() = rememberColor(
          "QueryBar.dropOverlay.backgroundColor",
          "ColorPalette.Blue1",
          Color(0xFF25324D.toInt()),
          "ColorPalette.Blue12",
          Color(0xFFEDF3FF.toInt()),
        )

      /** Border color of the drop overlay. */
      val dropOverlayBorderColor: Color
        @Composable get() = rememberColor(
          "QueryBar.dropOverlay.borderColor",
          "ColorPalette.Blue5",
          Color(0xFF366ACE.toInt()),
          "ColorPalette.Blue5",
          Color(0xFF4682FA.toInt()),
        )

      /** Foreground color of the drop overlay. */
      val dropOverlayForegroundColor: Color
        @Composable get() = rememberColor(
          "QueryBar.dropOverlay.foregroundColor",
          "ColorPalette.Blue8",
          Color(0xFF548AF7.toInt()),
          "ColorPalette.Blue5",
          Color(0xFF4682FA.toInt()),
        )

      object StopButton {
        /** Background color for stop button in normal state. */
        val background: Color
          @Composable get() = rememberColor(
            key = "Timeline.StopButton.backgroundNormal",
            darkFallbackKey = "ColorPalette.Red2",
            darkDefault = Color(0xFF472B2B.toInt()),
            lightFallbackKey = "ColorPalette.Red10",
            lightDefault = Color(0xFFFFEBEC.toInt()),
          )

        /** Background color for stop button in hovered state. */
        val backgroundHovered: Color
          @Composable get() = rememberColor(
            key = "Timeline.StopButton.backgroundHovered",
            darkFallbackKey = "ColorPalette.Red3",
            darkDefault = Color(0xFF5E3838.toInt()),
            lightFallbackKey = "ColorPalette.Red9",
            lightDefault = Color(0xFFFAD4D8.toInt()),
          )

        /** Border color for stop button. */
        val border: Color
          // The border uses the same fallback keys and defaults as background.
          @Composable get() = rememberColor(
            key = "Timeline.StopButton.border",
            darkFallbackKey = "ColorPalette.Red2",
            darkDefault = Color(0xFF472B2B.toInt()),
            lightFallbackKey = "ColorPalette.Red10",
            lightDefault = Color(0xFFFFEBEC.toInt()),
          )
      }

      object ModelPicker {
        /** Color for the model picker notification dot. */
        val notificationDot: Color
          @Composable get() = rememberColor(
            key = "QueryBar.ModelPicker.notificationDot",
            darkFallbackKey = "ColorPalette.Blue9",
            darkDefault = Color(0xFF589DF6),
            lightFallbackKey = "ColorPalette.Blue4",
            lightDefault = Color(0xFF3574F0),
          )
      }
    }

    object ExperimentalNotice {

      /**
       * Padding for the notice, taken from the theme insets with a fallback of
       * 12dp start/end, 0dp top and 8dp bottom.
       */
      val padding: PaddingValues
        @Composable get() {
          val theme = JewelTheme.name
          return remember(theme) {
            // Top is left out of the default, so it falls back to 0dp.
            retrieveInsetsAsPaddingValues(
              key = "ExperimentalNotice.insets",
              default = PaddingValues(start = 12.dp, end = 12.dp, bottom = 8.dp),
            )
          }
        }
    }
  }
}
