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

import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.jewel.bridge.retrieveArcAsCornerSizeOrDefault
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDpOrUnspecified
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ButtonState

/** Studio Bot Compose UI's side namespace */
public object StudioBotComposeUi {

  /** UI elements related to the Timeline element of the query view */
  public object Timeline {

    /** UI elements related to the "Empty State" */
    public object EmptyState {
      public object SampleAgentQuery {

        /**
         * Picks the background for the button's current state. The result is cached per state and
         * theme name, so a theme switch reads the colors again.
         */
        @Composable
        public fun backgroundFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> =
            remember(state, JewelTheme.name) {
              mutableStateOf(
                  if (!state.isEnabled) {
                    // Disabled is checked first, so a disabled button never shows the pressed or
                    // hovered color even if those flags are set. Pressed in turn wins over
                    // hovered.
                    retrieveColor(
                      key = "Timeline.LinkLabel.AgentMode.backgroundDisabled",
                      fallbackKey = if (isDark) "ColorPalette.Gray5" else "ColorPalette.Gray12",
                      Color(if (isDark) 0xFF4E5157.toInt() else 0xFFEBECF0.toInt()),
                    )
                  } else if (state.isPressed) {
                    // The 0xFF… literals are Long values. toInt() keeps the same ARGB bits for
                    // Color's Int overload.
                    retrieveColor(
                      key = "Timeline.LinkLabel.AgentMode.backgroundPressed",
                      fallbackKey = if (isDark) "ColorPalette.Purple3" else "ColorPalette.Purple8",
                      Color(if (isDark) 0xFF433358.toInt() else 0xFFEFE5FF.toInt()),
                    )
                  } else if (state.isHovered) {
                    retrieveColor(
                      key = "Timeline.LinkLabel.AgentMode.backgroundHovered",
                      fallbackKey = if (isDark) "ColorPalette.Purple2" else "ColorPalette.Purple9",
                      Color(if (isDark) 0xFF3B3147.toInt() else 0xFFF5EDFF.toInt()),
                    )
                  } else {
                    retrieveColor(
                      key = "Timeline.LinkLabel.AgentMode.backgroundNormal",
                      fallbackKey = if (isDark) "ColorPalette.Purple1" else "ColorPalette.Purple10",
                      Color(if (isDark) 0xFF2F2936.toInt() else 0xFFFAF5FF.toInt()),
                    )
                  }
                )
            }

        /**
         * Pressed and hovered share one border color. A disabled button has no border entry of its
         * own and gets the normal border.
         */
        @Composable
        public fun borderFor(state: ButtonState, isDark: Boolean = JewelTheme.isDark): State<Color> =
            remember(state, JewelTheme.name) {
              mutableStateOf(
                if (state.isPressed || state.isHovered)
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.borderHovered",
                    fallbackKey = if (isDark) "ColorPalette.Purple9" else "ColorPalette.Purple3",
                    Color(if (isDark) 0xFFB589EC.toInt() else 0xFF7444D4.toInt()),
                  )
                else
                  retrieveColor(
                    key = "Timeline.LinkLabel.AgentMode.borderNormal",
                    fallbackKey = if (isDark) "ColorPalette.Purple8" else "ColorPalette.Purple4",
                    Color(if (isDark) 0xFFA571E6.toInt() else 0xFF834DF0.toInt()),
                  )
              )
            }

        /**
         * Read once per theme name. If the theme gives no arc for this key, the radius is 6dp.
         */
        @get:Composable
        public val cornerSize: CornerSize
          get() =
            remember(JewelTheme.name) {
              retrieveArcAsCornerSizeOrDefault(
                "Timeline.LinkLabel.AgentMode.cornerRadius",
                CornerSize(6.dp),
              )
            }

        @get:Composable
        public val borderWidth: Dp
          get() =
            remember(JewelTheme.name) {
              // An absent key gives Dp.Unspecified, which takeOrElse turns into 1dp.
              retrieveIntAsDpOrUnspecified("Timeline.LinkLabel.AgentMode.borderWidth").takeOrElse {
                1.dp
              }
            }

        @get:Composable
        public val padding: PaddingValues
          get() =
            remember(JewelTheme.name) {
              // Used when the theme gives no insets: 12dp left and right, 8dp top and bottom.
              retrieveInsetsAsPaddingValues(
                "Timeline.LinkLabel.AgentMode.insets",
                PaddingValues(horizontal = 12.dp, vertical = 8.dp),
              )
            }
      }
    }

    /** UI elements related to the "Text Input" */
    public object UserInputArea {

      @get:Composable
      public val background: Color
        get() =
          rememberColor(
            key = "QueryBar.background",
            darkFallbackKey = "ColorPalette.Gray1",
            darkDefault = Color(0xFF1E1F22.toInt()),
            lightFallbackKey = "ColorPalette.Gray14",
            lightDefault = Color(0xFFFFFFFF.toInt()),
          )

      @get:Composable
      public val borderColor: Color
        get() =
          rememberColor(
            key = "QueryBar.borderColor",
            darkFallbackKey = "ColorPalette.Gray3",
            darkDefault = Color(0xFF393B40.toInt()),
            lightFallbackKey = "ColorPalette.Gray11",
            lightDefault = Color(0xFFDFE1E5.toInt()),
          )

      @get:Composable
      public val borderWidth: Dp
        get() =
          remember(JewelTheme.name) {
            // Same rule as the agent query border: an unspecified width becomes 1dp.
            retrieveIntAsDpOrUnspecified("QueryBar.borderWidth").takeOrElse { 1.dp }
          }
    }

    /** UI elements related to the "Text Input" */
    public object QueryBox {

      @get:Composable
      public val minTextAreaHeight: Dp
        get() = remember(JewelTheme.name) { minTextAreaHeight() }

      /**
       * A plain function so tests can call it outside composition. The composable getter above
       * caches its result per theme name.
       */
      @VisibleForTesting
      public fun minTextAreaHeight(): Dp =
        retrieveIntAsDpOrUnspecified("QueryBar.minTextAreaHeight").takeOrElse { 50.dp }

      @get:Composable
      public val padding: PaddingValues
        get() {
          return remember(JewelTheme.name) {
            // The default has no top inset and only 6dp at the bottom, with 12dp on each side.
            retrieveInsetsAsPaddingValues(
              "QueryBar.insets",
              PaddingValues(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 6.dp),
            )
          }
        }
    }
  }
}
