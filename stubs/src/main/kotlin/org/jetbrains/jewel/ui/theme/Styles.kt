// Stand-in for Jewel's theme styles (org.jetbrains.jewel.ui.theme): each component's style derived
// from the current theme's colours, so light and dark themes and every control state differ.
package org.jetbrains.jewel.ui.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.BannerColors
import org.jetbrains.jewel.ui.component.styling.ButtonColors
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.component.styling.ChipColors
import org.jetbrains.jewel.ui.component.styling.ChipMetrics
import org.jetbrains.jewel.ui.component.styling.ChipStyle
import org.jetbrains.jewel.ui.component.styling.GroupHeaderColors
import org.jetbrains.jewel.ui.component.styling.GroupHeaderMetrics
import org.jetbrains.jewel.ui.component.styling.GroupHeaderStyle
import org.jetbrains.jewel.ui.component.styling.IconButtonColors
import org.jetbrains.jewel.ui.component.styling.IconButtonMetrics
import org.jetbrains.jewel.ui.component.styling.IconButtonStyle
import org.jetbrains.jewel.ui.component.styling.InlineBannerStyle
import org.jetbrains.jewel.ui.component.styling.InlineBannerStyles
import org.jetbrains.jewel.ui.component.styling.LinkColors
import org.jetbrains.jewel.ui.component.styling.LinkIcons
import org.jetbrains.jewel.ui.component.styling.LinkMetrics
import org.jetbrains.jewel.ui.component.styling.LinkStyle
import org.jetbrains.jewel.ui.component.styling.LinkUnderlineBehavior
import org.jetbrains.jewel.ui.component.styling.MenuColors
import org.jetbrains.jewel.ui.component.styling.MenuMetrics
import org.jetbrains.jewel.ui.component.styling.MenuStyle
import org.jetbrains.jewel.ui.component.styling.PopupContainerColors
import org.jetbrains.jewel.ui.component.styling.PopupContainerMetrics
import org.jetbrains.jewel.ui.component.styling.PopupContainerStyle
import org.jetbrains.jewel.ui.component.styling.SimpleListItemColors
import org.jetbrains.jewel.ui.component.styling.SimpleListItemMetrics
import org.jetbrains.jewel.ui.component.styling.SimpleListItemStyle
import org.jetbrains.jewel.ui.component.styling.TextAreaMetrics
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle
import org.jetbrains.jewel.ui.component.styling.TextFieldColors
import org.jetbrains.jewel.ui.component.styling.TextFieldMetrics
import org.jetbrains.jewel.ui.component.styling.TextFieldStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Light value or dark value for the current theme. */
private fun c(dark: Boolean, light: Long, darkValue: Long) = Color(if (dark) darkValue else light)

private fun buttonStyle(dark: Boolean, filled: Boolean): ButtonStyle {
  val background = if (filled) c(dark, 0xFF3574F0, 0xFF3574F0) else c(dark, 0xFFFFFFFF, 0xFF2B2D30)
  val hovered = if (filled) c(dark, 0xFF315FBD, 0xFF366ACE) else c(dark, 0xFFEBECF0, 0xFF393B40)
  val pressed = if (filled) c(dark, 0xFF2E55A3, 0xFF2E4D8E) else c(dark, 0xFFDFE1E5, 0xFF43454A)
  val content = if (filled) Color.White else c(dark, 0xFF000000, 0xFFDFE1E5)
  val border = if (filled) c(dark, 0xFF3574F0, 0xFF3574F0) else c(dark, 0xFFC9CCD6, 0xFF4E5157)
  val disabled = c(dark, 0xFFF2F2F2, 0xFF393B40)
  val contentDisabled = c(dark, 0xFFA8ADBD, 0xFF6F737A)
  return ButtonStyle(
    ButtonColors(
      background = SolidColor(background),
      backgroundDisabled = SolidColor(disabled),
      backgroundFocused = SolidColor(background),
      backgroundPressed = SolidColor(pressed),
      backgroundHovered = SolidColor(hovered),
      content = content,
      contentDisabled = contentDisabled,
      contentFocused = content,
      contentPressed = content,
      contentHovered = content,
      border = SolidColor(border),
      borderDisabled = SolidColor(c(dark, 0xFFDFE1E5, 0xFF43454A)),
      borderFocused = SolidColor(c(dark, 0xFF3574F0, 0xFF3574F0)),
      borderPressed = SolidColor(border),
      borderHovered = SolidColor(border),
    ),
    ButtonMetrics(CornerSize(4.dp), PaddingValues(horizontal = 14.dp, vertical = 4.dp), DpSize(72.dp, 28.dp), 1.dp, 2.dp),
    Stroke.Alignment.Outside,
  )
}

/**
 * Jewel reads each of these styles from a composition local that its theme provides, so a custom
 * theme can replace them. Here every getter builds a new style from fixed light and dark colours
 * on each read, and only isDark changes the result.
 */
val JewelTheme.Companion.defaultButtonStyle: ButtonStyle
  @Composable @ReadOnlyComposable get() = buttonStyle(isDark, filled = true)

val JewelTheme.Companion.outlinedButtonStyle: ButtonStyle
  @Composable @ReadOnlyComposable get() = buttonStyle(isDark, filled = false)

val JewelTheme.Companion.iconButtonStyle: IconButtonStyle
  @Composable @ReadOnlyComposable get() {
    val dark = isDark
    return IconButtonStyle(
      IconButtonColors(
        background = Color.Transparent,
        backgroundDisabled = Color.Transparent,
        backgroundSelected = c(dark, 0xFFDFE1E5, 0xFF43454A),
        backgroundPressed = c(dark, 0xFFDFE1E5, 0xFF43454A),
        backgroundHovered = c(dark, 0xFFEBECF0, 0xFF393B40),
        border = Color.Transparent,
        borderPressed = c(dark, 0xFF3574F0, 0xFF3574F0),
      ),
      IconButtonMetrics(CornerSize(4.dp), 1.dp, PaddingValues(2.dp), DpSize(22.dp, 22.dp)),
    )
  }

val JewelTheme.Companion.chipStyle: ChipStyle
  @Composable @ReadOnlyComposable get() {
    val dark = isDark
    val background = SolidColor(c(dark, 0xFFFFFFFF, 0xFF2B2D30))
    val hovered = SolidColor(c(dark, 0xFFEBECF0, 0xFF393B40))
    val selected = SolidColor(c(dark, 0xFFEDF3FF, 0xFF25324D))
    val disabled = SolidColor(c(dark, 0xFFF2F2F2, 0xFF393B40))
    val content = c(dark, 0xFF000000, 0xFFDFE1E5)
    val contentDisabled = c(dark, 0xFFA8ADBD, 0xFF6F737A)
    val border = c(dark, 0xFFC9CCD6, 0xFF4E5157)
    val borderSelected = c(dark, 0xFF3574F0, 0xFF3574F0)
    return ChipStyle(
      ChipColors(
        background, disabled, background, hovered, hovered, selected, disabled, selected, selected, selected,
        content, contentDisabled, content, content, content, content, contentDisabled, content, content, content,
        border, contentDisabled, borderSelected, border, border, borderSelected, contentDisabled, borderSelected, borderSelected, borderSelected,
      ),
      ChipMetrics(CornerSize(6.dp), PaddingValues(horizontal = 12.dp, vertical = 4.dp), 1.dp),
    )
  }

val JewelTheme.Companion.linkStyle: LinkStyle
  @Composable @ReadOnlyComposable get() {
    val dark = isDark
    val link = c(dark, 0xFF2E55A3, 0xFF548AF7)
    return LinkStyle(
      LinkColors(link, globalColors.text.disabled, link, link, link, c(dark, 0xFF834DF0, 0xFFA571E6)),
      LinkMetrics(textIconGap = 4.dp, iconSize = DpSize(16.dp, 16.dp)),
      LinkIcons(externalLink = AllIconsKeys.Actions.MoveToWindow),
      LinkUnderlineBehavior.ShowOnHover,
    )
  }

private fun fieldColors(dark: Boolean) =
  TextFieldColors(
    background = c(dark, 0xFFFFFFFF, 0xFF1E1F22),
    content = c(dark, 0xFF000000, 0xFFDFE1E5),
    focusedContent = c(dark, 0xFF000000, 0xFFDFE1E5),
    border = c(dark, 0xFFC9CCD6, 0xFF4E5157),
    borderFocused = c(dark, 0xFF3574F0, 0xFF3574F0),
    placeholder = c(dark, 0xFF818594, 0xFF6F737A),
    contentDisabled = c(dark, 0xFFA8ADBD, 0xFF6F737A),
  )

val JewelTheme.Companion.textFieldStyle: TextFieldStyle
  @Composable @ReadOnlyComposable get() =
    TextFieldStyle(fieldColors(isDark), TextFieldMetrics(1.dp, PaddingValues(horizontal = 8.dp, vertical = 4.dp), CornerSize(4.dp), DpSize(144.dp, 28.dp)), iconButtonStyle)

val JewelTheme.Companion.textAreaStyle: TextAreaStyle
  @Composable @ReadOnlyComposable get() =
    TextAreaStyle(fieldColors(isDark), TextAreaMetrics(1.dp, PaddingValues(horizontal = 8.dp, vertical = 6.dp), CornerSize(4.dp), DpSize(144.dp, 28.dp)))

val JewelTheme.Companion.popupContainerStyle: PopupContainerStyle
  @Composable @ReadOnlyComposable get() {
    val dark = isDark
    return PopupContainerStyle(
      dark,
      PopupContainerColors(c(dark, 0xFFFFFFFF, 0xFF2B2D30), c(dark, 0xFFC9CCD6, 0xFF43454A), Color(0x40000000)),
      PopupContainerMetrics(CornerSize(8.dp), PaddingValues(horizontal = 4.dp, vertical = 6.dp), DpOffset(0.dp, 2.dp), 12.dp, 1.dp),
    )
  }

val JewelTheme.Companion.menuStyle: MenuStyle
  @Composable @ReadOnlyComposable get() {
    val dark = isDark
    return MenuStyle(
      dark,
      MenuColors(
        background = c(dark, 0xFFFFFFFF, 0xFF2B2D30),
        border = c(dark, 0xFFC9CCD6, 0xFF43454A),
        shadow = Color(0x40000000),
        itemContent = c(dark, 0xFF000000, 0xFFDFE1E5),
        itemContentDisabled = c(dark, 0xFFA8ADBD, 0xFF6F737A),
        itemBackgroundHovered = c(dark, 0xFFD4E2FF, 0xFF2E436E),
        separator = c(dark, 0xFFDFE1E5, 0xFF43454A),
      ),
      MenuMetrics(CornerSize(8.dp), PaddingValues(vertical = 6.dp), DpOffset(0.dp, 2.dp), 12.dp, 1.dp, PaddingValues(horizontal = 8.dp, vertical = 4.dp)),
    )
  }

val JewelTheme.Companion.groupHeaderStyle: GroupHeaderStyle
  @Composable @ReadOnlyComposable get() = GroupHeaderStyle(GroupHeaderColors(globalColors.borders.normal), GroupHeaderMetrics(1.dp, 8.dp))

val JewelTheme.Companion.simpleListItemStyle: SimpleListItemStyle
  @Composable @ReadOnlyComposable get() {
    val dark = isDark
    return SimpleListItemStyle(SimpleListItemColors(c(dark, 0xFFDFE1E5, 0xFF43454A), c(dark, 0xFFD4E2FF, 0xFF2E436E)), SimpleListItemMetrics(CornerSize(4.dp)))
  }

val JewelTheme.Companion.inlineBannerStyle: InlineBannerStyles
  @Composable @ReadOnlyComposable get() {
    val dark = isDark
    return InlineBannerStyles(
      information = InlineBannerStyle(BannerColors(c(dark, 0xFFF5F8FE, 0xFF25324D), c(dark, 0xFFC2D6FC, 0xFF35538F)), AllIconsKeys.General.InformationDialog),
      warning = InlineBannerStyle(BannerColors(c(dark, 0xFFFFFAEB, 0xFF3D3223), c(dark, 0xFFFED277, 0xFF5E4D33)), AllIconsKeys.General.Warning),
      error = InlineBannerStyle(BannerColors(c(dark, 0xFFFFF7F7, 0xFF402929), c(dark, 0xFFFAD4D8, 0xFF5E3838)), AllIconsKeys.General.Error),
    )
  }
