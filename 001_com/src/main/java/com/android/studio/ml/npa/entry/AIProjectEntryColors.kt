/*
 * Supplies the colors for the AI project entry's chip and info box. Each getter is Composable, so
 * it can only be read during composition. It passes rememberColor a key and two palette-name and
 * color pairs.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.android.tools.adtui.compose.rememberColor

/**
 * Holds no state of its own. Every value is rebuilt through rememberColor under its own key when
 * it is read.
 */
internal object AIProjectEntryColors {
  val chipBackground
    @Composable get() = rememberColor(
      "AIProjectEntryColors.chipBackground",
      "ColorPalette.Blue3", Color(0xFF35538F.toInt()),
      "ColorPalette.Blue12", Color(0xFFEDF3FF.toInt()),
    )

  val chipBorder
    @Composable get() = rememberColor(
      "AIProjectEntryColors.chipBorder",
      "ColorPalette.Blue4", Color(0xFF375FAD.toInt()),
      "ColorPalette.Blue4", Color(0xFF3574F0.toInt()),
    )

  val infoBackground
    @Composable get() = rememberColor(
      "AIProjectEntryColors.infoBackground",
      "ColorPalette.Blue1", Color(0xFF25324D.toInt()),
      "ColorPalette.Blue13", Color(0xFFF5F8FE.toInt()),
    )

  val infoBorder
    @Composable get() = rememberColor(
      "AIProjectEntryColors.infoBorder",
      "ColorPalette.Blue1", Color(0xFF3574F0.toInt()),
      "ColorPalette.Blue11", Color(0xFFD4E2FF.toInt()),
    )
}
