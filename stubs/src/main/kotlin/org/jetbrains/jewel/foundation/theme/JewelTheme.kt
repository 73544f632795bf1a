// Stand-in for Jewel's theme (org.jetbrains.jewel.foundation.theme), the IntelliJ look for Compose:
// a light and a dark palette, picked from the Swing look and feel's panel background, with the
// names, colours, metrics and text styles the plug-in's Compose UI reads.
package org.jetbrains.jewel.foundation.theme

import org.jetbrains.jewel.ui.component.styling.LocalLinkStyle
import org.jetbrains.jewel.ui.theme.linkStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID
import javax.swing.UIManager

class TextColors(val normal: Color, val info: Color, val disabled: Color, val error: Color, val warning: Color)

class BorderColors(val normal: Color, val focused: Color, val disabled: Color)

class OutlineColors(val focused: Color)

class GlobalColors(
  val text: TextColors,
  val borders: BorderColors,
  val outlines: OutlineColors,
  val panelBackground: Color,
  val paneBackground: Color,
  val toolwindowBackground: Color,
)

class GlobalMetrics(val outlineWidth: Dp)

/** One theme: its name, whether it is dark, and the values read through [JewelTheme]. */
class ThemeDefinition(val name: String, val isDark: Boolean) {
  val instanceUuid: UUID = UUID.randomUUID()
  /**
   * The platform's Jewel bridge reads these colours from the look and feel's keys, but here they
   * are fixed values for each brightness.
   */
  val globalColors: GlobalColors =
    if (isDark)
      GlobalColors(
        text = TextColors(Color(0xFFDFE1E5), Color(0xFF868A91), Color(0xFF6F737A), Color(0xFFDB5C5C), Color(0xFFD6AE58)),
        borders = BorderColors(Color(0xFF4E5157), Color(0xFF3574F0), Color(0xFF43454A)),
        outlines = OutlineColors(Color(0xFF3574F0)),
        panelBackground = Color(0xFF2B2D30),
        paneBackground = Color(0xFF1E1F22),
        toolwindowBackground = Color(0xFF2B2D30),
      )
    else
      GlobalColors(
        text = TextColors(Color(0xFF000000), Color(0xFF6C707E), Color(0xFFA8ADBD), Color(0xFFDB3B4B), Color(0xFFB07A00)),
        borders = BorderColors(Color(0xFFC9CCD6), Color(0xFF3574F0), Color(0xFFDFE1E5)),
        outlines = OutlineColors(Color(0xFF3574F0)),
        panelBackground = Color(0xFFF7F8FA),
        paneBackground = Color(0xFFFFFFFF),
        toolwindowBackground = Color(0xFFF7F8FA),
      )
  val globalMetrics = GlobalMetrics(outlineWidth = 2.dp)
  val defaultTextStyle = TextStyle(color = globalColors.text.normal, fontSize = 13.sp, lineHeight = 16.sp)
  val editorTextStyle = TextStyle(color = globalColors.text.normal, fontSize = 13.sp, lineHeight = 18.sp, fontFamily = FontFamily.Monospace)

  /** The same theme in the other brightness. */
  fun withDark(dark: Boolean): ThemeDefinition = if (dark == isDark) this else ThemeDefinition(if (dark) "$name (dark)" else "$name (light)", dark)

  companion object {
    /** Dark when the Swing look and feel's panel background is dark. */
    fun fromSwing(): ThemeDefinition {
      val background = UIManager.getColor("Panel.background")
      val dark = background != null && (background.red * 299 + background.green * 587 + background.blue * 114) / 1000 < 128
      return ThemeDefinition(UIManager.getLookAndFeel()?.name ?: "Light", dark)
    }
  }
}

val LocalThemeDefinition = staticCompositionLocalOf { ThemeDefinition.fromSwing() }

val LocalContentColor = compositionLocalOf { Color.Unspecified }

val LocalTextStyle = compositionLocalOf { TextStyle.Default }

/** The current theme's values, read inside composition. */
class JewelTheme {
  companion object {
    val name: String
      @Composable @ReadOnlyComposable get() = LocalThemeDefinition.current.name

    val isDark: Boolean
      @Composable @ReadOnlyComposable get() = LocalThemeDefinition.current.isDark

    val instanceUuid: UUID
      @Composable @ReadOnlyComposable get() = LocalThemeDefinition.current.instanceUuid

    val globalColors: GlobalColors
      @Composable @ReadOnlyComposable get() = LocalThemeDefinition.current.globalColors

    val globalMetrics: GlobalMetrics
      @Composable @ReadOnlyComposable get() = LocalThemeDefinition.current.globalMetrics

    val defaultTextStyle: TextStyle
      @Composable @ReadOnlyComposable get() = LocalThemeDefinition.current.defaultTextStyle

    val editorTextStyle: TextStyle
      @Composable @ReadOnlyComposable get() = LocalThemeDefinition.current.editorTextStyle
  }
}

/** Provides [theme] with its text style, content colour and link style to [content]. */
@Composable
fun JewelTheme(theme: ThemeDefinition = ThemeDefinition.fromSwing(), content: @Composable () -> Unit) {
  CompositionLocalProvider(
    LocalThemeDefinition provides theme,
    LocalContentColor provides theme.globalColors.text.normal,
    LocalTextStyle provides theme.defaultTextStyle,
  ) {
    CompositionLocalProvider(LocalLinkStyle provides JewelTheme.linkStyle, content = content)
  }
}

/** Shows [content] in the dark or the light variant of the current theme. */
@Composable
fun OverrideDarkMode(isDark: Boolean, content: @Composable () -> Unit) {
  JewelTheme(LocalThemeDefinition.current.withDark(isDark), content)
}
