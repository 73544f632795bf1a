package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

/*
 * Theme-aware sizes, paddings, corner radii and background colours of the timeline.
 * Values are re-read from the current theme whenever its name changes.
 */
object StudioBotComposeUi {
  public object Timeline {

    public object History {

      public object Message {
        public val columnPadding: PaddingValues
          @Composable
          get() =
            remember(JewelTheme.name) {
              // If the theme has no such key, the column gets a 12.dp start inset and 8.dp on the
              // other three sides.
              retrieveInsetsAsPaddingValues(
                key = "Timeline.Message.BotResponse.columnInsets",
                defaultValue = PaddingValues(start = 12.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
              )
            }

        public object BotResponse {
          /**
           * The dark and light themes each get their own fallback key and default colour:
           * 0xFF1E1F22 for dark and opaque white for light.
           */
          public val background: Color
            @Composable
            get() =
              rememberColor(
                key = "Timeline.Message.BotResponse.background",
                darkFallbackKey = "ColorPalette.Gray1",
                darkDefault = Color(0xFF1E1F22),
                lightFallbackKey = "ColorPalette.Gray14",
                lightDefault = Color(0xFFFFFFFF),
              )

          public val cornerRadius: CornerSize
            @Composable
            get() =
              remember(JewelTheme.name) {
                // The arc value from the theme becomes a corner size, with 20.dp used when the key
                // is absent.
                retrieveArcAsCornerSizeOrDefault(
                  key = "Timeline.Message.BotResponse.cornerRadius",
                  defaultValue = CornerSize(20.dp),
                )
              }

          public val padding: PaddingValues
            @Composable
            get() =
              remember(JewelTheme.name) {
                // The default is 8.dp on every side except the bottom, which gets 14.dp.
                retrieveInsetsAsPaddingValues(
                  key = "Timeline.Message.BotResponse.insets",
                  defaultValue = PaddingValues(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 14.dp),
                )
              }

          public object Citations {
            public val background: Color
              @Composable
              get() =
                rememberColor(
                  key = "Timeline.Message.BotResponse.Citations.background",
                  darkFallbackKey = "ColorPalette.Gray2",
                  darkDefault = Color(0xFF2B2D30),
                  lightFallbackKey = "ColorPalette.Gray13",
                  lightDefault = Color(0xFFF7F8FA),
                )

            public val cornerRadius: CornerSize
              @Composable
              get() =
                remember(JewelTheme.name) {
                  retrieveArcAsCornerSizeOrDefault(
                    key = "Timeline.Message.BotResponse.Citations.cornerRadius",
                    defaultValue = CornerSize(8.dp),
                  )
                }

            public val innerPadding: PaddingValues
              @Composable
              get() =
                remember(JewelTheme.name) {
                  retrieveInsetsAsPaddingValues(
                    key = "Timeline.Message.BotResponse.Citations.insets",
                    defaultValue = PaddingValues(8.dp),
                  )
                }
          }

          /**
           * The background colours, fallback keys and 8.dp corner radius are the same as in
           * Citations.
           */
          public object FileUsage {
            public val background: Color
              @Composable
              get() =
                rememberColor(
                  key = "Timeline.Message.BotResponse.FileUsage.background",
                  darkFallbackKey = "ColorPalette.Gray2",
                  darkDefault = Color(0xFF2B2D30),
                  lightFallbackKey = "ColorPalette.Gray13",
                  lightDefault = Color(0xFFF7F8FA),
                )

            public val cornerRadius: CornerSize
              @Composable
              get() =
                remember(JewelTheme.name) {
                  retrieveArcAsCornerSizeOrDefault(
                    key = "Timeline.Message.BotResponse.FileUsage.cornerRadius",
                    defaultValue = CornerSize(8.dp),
                  )
                }
          }
        }

        // An unspecified (NaN) theme value falls back to the default size.
        public val avatarSize: Dp
          /**
           * The size is cached per theme name, so a theme switch re-reads it.
           */
          @Composable
          get() =
            remember(JewelTheme.name) {
              val retrieved = retrieveIntAsDpOrUnspecified("Timeline.Message.avatarSize")
              if (retrieved.value.isNaN()) 32.dp else retrieved
            }

        public val chunksGapHeight: Dp
          @Composable
          get() =
            remember(JewelTheme.name) {
              // As with avatarSize, an unspecified (NaN) result falls back to 12.dp.
              val retrieved = retrieveIntAsDpOrUnspecified("Timeline.Message.chunksGap")
              if (retrieved.value.isNaN()) 12.dp else retrieved
            }
      }
    }
  }
}
