package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.unit.dp
import javax.swing.UIManager
import org.jetbrains.jewel.bridge.retrieveInsetsAsPaddingValues
import org.jetbrains.jewel.bridge.retrieveIntAsDp
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.foundation.theme.JewelTheme

object StudioBotComposeUi {

  /** Theme keys and fallbacks for the timeline. */
  object Timeline {

    object FreeTierPrivacyPolicyBanner {
      // Looked up again whenever the theme changes.
      val padding
        @Composable get() = remember(JewelTheme.name) {
          // When the key is missing, only left and right get 12.dp, and top and bottom stay at
          // zero.
          retrieveInsetsAsPaddingValues(
            "FreeTierPrivacyPolicyBanner.insets",
            PaddingValues(horizontal = 12.dp),
          )
        }
    }

    /** Keys for the thinker card. */
    object Thinker {
      /** Space around the rounded card. */
      val outerPadding
        /**
         * Keyed on the theme name so that a theme switch reads UIManager again instead of keeping
         * the insets of the previous theme.
         */
        @Composable get() = remember(JewelTheme.name) {
          retrieveInsetsAsPaddingValues(
            "Timeline.Thinker.outerPadding",
            PaddingValues(horizontal = 20.dp)
          )
        }
      val innerPadding
        @Composable get() = remember(JewelTheme.name) {
          // When the theme has no value, the start inset is 8.dp and the other three sides are
          // 6.dp, so start is 2.dp wider.
          retrieveInsetsAsPaddingValues(
            "Timeline.Thinker.innerPadding",
            PaddingValues(start = 8.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
          )
        }
      val background
        @Composable get() = rememberColor(
          key = "Timeline.Thinker.background",
          darkFallbackKey = "ColorPalette.Gray1",
          darkDefault = Color(0xFF1E1F22.toInt()),
          lightFallbackKey = "ColorPalette.Gray14",
          lightDefault = Color(0xFFFFFFFF.toInt()),
        )
      val cornerRadius
        @Composable get() = remember(JewelTheme.name) {
          // Falls back to 8.dp when the theme defines no such key.
          retrieveIntAsDp("Timeline.Thinker.cornerRadius", 8.dp)
        }
    }

    /** Colours for the floating scroll toolbar. */
    object FloatingScrollToolbar {
      val border
        @Composable get() = rememberColor(
          key = "ScrollButton.borderColor",
          darkFallbackKey = "ColorPalette.Blue3",
          darkDefault = Color(0xFF35538F.toInt()),
          lightFallbackKey = "ColorPalette.Blue10",
          lightDefault = Color(0xFFC2D6FC.toInt()),
        )
      val background
        @Composable get() = rememberColor(
          key = "ScrollButton.background",
          darkFallbackKey = "ColorPalette.Blue1",
          darkDefault = Color(0xFF25324D.toInt()),
          lightFallbackKey = "ColorPalette.Blue13",
          lightDefault = Color(0xFFF5F8FE.toInt()),
        )
      val pressedBackground
        @Composable get() = rememberColor(
          key = "ScrollButton.pressedBackground",
          darkFallbackKey = "ColorPalette.Blue2",
          darkDefault = Color(0xFF2E436E.toInt()),
          lightFallbackKey = "ColorPalette.Blue12",
          lightDefault = Color(0xFFEDF3FF.toInt()),
        )
      val hoveredBackground
        @Composable get() = rememberColor(
          key = "ScrollButton.hoveredBackground",
          darkFallbackKey = "ColorPalette.Blue3",
          darkDefault = Color(0xFF35538F.toInt()),
          lightFallbackKey = "ColorPalette.Blue11",
          lightDefault = Color(0xFFD4E2FF.toInt()),
        )
    }
  }

  /** Colours for the advertiser dialog. */
  object AdvertiserDialog {
    val background
      @Composable get() = rememberColor(
        key = "AdvertiserDialog.background",
        darkFallbackKey = "ColorPalette.Gray2",
        darkDefault = Color(0xFF2B2D30.toInt()),
        lightFallbackKey = "ColorPalette.Gray14",
        lightDefault = Color(0xFFFFFFFF.toInt()),
      )
    val imageBorder
      @Composable get() = rememberColor(
        key = "AdvertiserDialog.imageBorder",
        darkFallbackKey = "ColorPalette.Gray3",
        darkDefault = Color(0xFF393B40.toInt()),
        lightFallbackKey = "ColorPalette.Gray12",
        lightDefault = Color(0xFFEBECF0.toInt()),
      )
  }

  /**
   * Lookup order is the key itself, then the fallback key if one is given, then the hard-coded
   * default. A key whose colour is unset in UIManager counts as absent.
   */
  private fun retrieveColor(key: String, fallbackKey: String?, defaultColor: Color): Color {
    val color = retrieveColorStrictOrUnspecified(key)
    if (color.isSpecified) return color
    // The inner return exits retrieveColor, not just the lambda, because let is inline. A null
    // fallback key, or one with no colour, falls through to the default.
    fallbackKey?.let { retrieveColorStrictOrUnspecified(it).takeIf { it.isSpecified }?.let { return it } }
    return defaultColor
  }

  //get the color only if it is defined
  private fun retrieveColorStrictOrUnspecified(key: String) = UIManager.getColor(key)?.toComposeColor()
    ?: Color.Unspecified
}
