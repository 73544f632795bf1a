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

// Theme-aware colours, dimensions, corner sizes and padding for the rounded-corner box
// and the status indicators, resolved from the current theme with fixed fallbacks.
internal object StudioBotComposeUi {
  /**
   * Each status colour passes its own key, then a dark and a light palette key, each with a fixed
   * colour.
   */
  object Status {
    /**
     * 0xFF57965C exceeds Int range, so it is a Long literal; toInt() keeps the bits, giving an
     * opaque colour with alpha 0xFF.
     */
    val success: Color
      @Composable get() = rememberColor("Status.success.backgroundColor", "ColorPalette.Green6", Color(0xFF57965C.toInt()), "ColorPalette.Green6", Color(0xFF55A76A.toInt()))

    val error: Color
      @Composable get() = rememberColor("Status.error.backgroundColor", "ColorPalette.Red7", Color(0xFFDB5C5C.toInt()), "ColorPalette.Red5", Color(0xFFE55765.toInt()))

    val warning: Color
      @Composable get() = rememberColor("Status.warning.backgroundColor", "ColorPalette.Yellow7", Color(0xFFF2C55C.toInt()), "ColorPalette.Yellow4", Color(0xFFFFAF0F.toInt()))
    val warningStroke: Color
      @Composable get() = rememberColor("Status.warning.strokeColor", "ColorPalette.Yellow6", Color(0xFFD6AE58.toInt()), "ColorPalette.Yellow2", Color(0xFFC27D04.toInt()))

    val strongWarning: Color
      @Composable get() = rememberColor("Status.strongWarning.backgroundColor", "ColorPalette.Orange5", Color(0xFFC27A53.toInt()), "ColorPalette.Orange4", Color(0xFFE56D17.toInt()))

    val info: Color
      @Composable get() = rememberColor("Status.info.backgroundColor", "ColorPalette.Blue8", Color(0xFF548AF7.toInt()), "ColorPalette.Blue4", Color(0xFF3574F0.toInt()))

    val neutral: Color
      @Composable get() = rememberColor("Status.neutral.backgroundColor", "ColorPalette.Gray11", Color(0xFFCED0D6.toInt()), "ColorPalette.Gray6", Color(0xFF6C707E.toInt()))

    val disabled: Color
      @Composable get() = rememberColor("Status.disabled.backgroundColor", "ColorPalette.Gray7", Color(0xFF6F737A.toInt()), "ColorPalette.Gray8", Color(0xFFA8ADBD.toInt()))
  }

  /**
   * Dimensions are cached per theme name, while the colours below go through rememberColor and are
   * cached per theme instance.
   */
  object RoundedCornerBox {
    val borderWidth: Dp
      /**
       * Dp.Unspecified carries a NaN value, so a missing or unreadable theme key falls back to a 1
       * dp border through the isNaN check.
       */
      @Composable get() = remember(JewelTheme.name) { retrieveIntAsDpOrUnspecified("RoundedCornerBox.borderWidth").let { if (it.value.isNaN()) 1.dp else it } }
    val cornerSize: CornerSize
      @Composable get() = remember(JewelTheme.name) { retrieveArcAsCornerSizeOrDefault("RoundedCornerBox.cornerRadius", CornerSize(4.dp)) }
    val padding: PaddingValues
      @Composable get() = remember(JewelTheme.name) { retrieveInsetsAsPaddingValues("RoundedCornerBox.insets", PaddingValues(8.dp)) }

    val border: Color
      @Composable get() = rememberColor("RoundedCornerBox.borderColor", "ColorPalette.Blue3", Color(0xFF35538F.toInt()), "ColorPalette.Blue10", Color(0xFFC2D6FC.toInt()))
    val background: Color
      @Composable get() = rememberColor("RoundedCornerBox.background", "ColorPalette.Blue1", Color(0xFF25324D.toInt()), "ColorPalette.Blue13", Color(0xFFF5F8FE.toInt()))
    val foreground: Color
      @Composable get() = rememberColor("RoundedCornerBox.foreground", "ColorPalette.Gray12", Color(0xFFDFE1E5.toInt()), "ColorPalette.Gray1", Color(0xFF000000.toInt()))
  }

  // Resolves the colour for the current theme variant, cached until the theme instance changes.
  @Composable
  private fun rememberColor(key: String, darkFallbackKey: String, darkDefault: Color, lightFallbackKey: String, lightDefault: Color): Color {
    // isDark is read outside remember because its calculation lambda is not composable; the cached
    // colour is keyed only on the theme instance id.
    val isDark = JewelTheme.isDark
    return remember(JewelTheme.instanceUuid) {
      // The variant only decides which palette key and fixed colour are passed as fallbacks for
      // key.
      if (isDark) key.retrieveColor(darkFallbackKey, darkDefault)
      else key.retrieveColor(lightFallbackKey, lightDefault)
    }
  }
}
