package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme

internal object StudioBotComposeUi {
  object Timeline {
    object History {
      object Message {
        object UserQuestion {
          object FloatingActionBar {
            val padding: PaddingValues
              /**
               * Keyed on the theme name, so the insets are read again only when the theme changes
               * and the cached value is reused on every other recomposition.
               */
              @Composable
              get() =
                remember(JewelTheme.name) {
                  retrieveInsetsAsPaddingValues(
                    "Timeline.Message.UserQuery.FloatingActionBar.insets",
                    PaddingValues(2.dp),
                  )
                }

            val borderColor: Color
              @Composable
              get() =
                rememberColor(
                  "Timeline.Message.UserQuery.FloatingActionBar.borderColor",
                  "ColorPalette.Gray5",
                  Color(0xFF4E5157),
                  "ColorPalette.Gray9",
                  Color(0xFFC9CCD6),
                )

            val borderWidth: Dp
              @Composable
              get() =
                remember(JewelTheme.name) {
                  // A missing key yields Dp.Unspecified, which takeOrElse turns into 1.dp, so
                  // callers always get a usable width.
                  retrieveIntAsDpOrUnspecified("Timeline.Message.UserQuery.borderWidth")
                    .takeOrElse { 1.dp }
                }
          }

          val background: Color
            @Composable
            get() =
              rememberColor(
                "Timeline.Message.UserQuery.background",
                "ColorPalette.Gray4",
                Color(0xFF43454A),
                "ColorPalette.Gray12",
                Color(0xFFEBECF0),
              )

          val hoveredBackground: Color
            @Composable
            get() =
              rememberColor(
                "Timeline.Message.UserQuery.hovered.background",
                "ColorPalette.Gray3",
                Color(0xFF393B40),
                "ColorPalette.Gray12",
                Color(0xFFEBECF0),
              )

          val cornerRadius: CornerSize
            @Composable
            get() =
              remember(JewelTheme.name) {
                // The theme's arc value is used as the corner size, with 20.dp when the key is
                // absent.
                retrieveArcAsCornerSizeOrDefault("Timeline.Message.UserQuery.cornerRadius", CornerSize(20.dp))
              }

          val padding: PaddingValues
            @Composable
            get() =
              remember(JewelTheme.name) {
                retrieveInsetsAsPaddingValues(
                  "Timeline.Message.UserQuery.insets",
                  PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                )
              }

          val editColumnPadding: PaddingValues
            @Composable
            get() =
              remember(JewelTheme.name) {
                // Only the start inset has a default; the other sides fall back to zero.
                retrieveInsetsAsPaddingValues(
                  "Timeline.Message.UserQuery.edit.columnInsets",
                  PaddingValues(start = 8.dp),
                )
              }

          val chipColor: Color
            /**
             * Reads the query bar's pill key, so chips here follow whatever that key is set to
             * rather than a key of their own.
             */
            @Composable
            get() =
              rememberColor(
                "QueryBar.pillColor",
                "ColorPalette.Gray6",
                Color(0xFF5A5D63),
                "ColorPalette.Gray10",
                Color(0xFFD3D5DB),
              )
        }
      }
    }

    object EmptyState {
      val iconSize: Dp
        /**
         * Unlike its siblings, this is neither remembered nor given a fallback, so it is re-read
         * on each access and callers must handle Dp.Unspecified.
         */
        @Composable get() = retrieveIntAsDpOrUnspecified("Timeline.EmptyState.iconSize")

      object FirstRun {
        object Border {
          val Default: Color
            @Composable
            get() =
              rememberColor(
                "Timeline.EmptyState.FirstRun.Border.default",
                "ColorPalette.Gray4",
                Color(0xFF43454A),
                "ColorPalette.Gray12",
                Color(0xFFEBECF0),
              )

          val Hovered: Color
            @Composable
            get() =
              rememberColor(
                "Timeline.EmptyState.FirstRun.Border.hovered",
                "ColorPalette.Gray5",
                Color(0xFF51545F),
                "ColorPalette.Gray12",
                Color(0xFFEBECF0),
              )
        }
      }
    }
  }
}
