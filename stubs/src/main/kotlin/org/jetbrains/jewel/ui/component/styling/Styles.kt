// Stand-in for Jewel's component styles (org.jetbrains.jewel.ui.component.styling): the colours per
// state and the metrics that the stand-in components draw with, and that callers copy or rebuild.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.ui.component.ButtonState
import org.jetbrains.jewel.ui.component.IconButtonState
import org.jetbrains.jewel.ui.icon.IconKey

/** Picks the value for a control's state: disabled, then pressed, hovered, focused, normal. */
internal fun <T> pick(enabled: Boolean, pressed: Boolean, hovered: Boolean, focused: Boolean, normal: T, disabled: T, pressedValue: T, hoveredValue: T, focusedValue: T): T =
  when {
    !enabled -> disabled
    pressed -> pressedValue
    hovered -> hoveredValue
    focused -> focusedValue
    else -> normal
  }

class ButtonColors(
  val background: Brush,
  val backgroundDisabled: Brush,
  val backgroundFocused: Brush,
  val backgroundPressed: Brush,
  val backgroundHovered: Brush,
  val content: Color,
  val contentDisabled: Color,
  val contentFocused: Color,
  val contentPressed: Color,
  val contentHovered: Color,
  val border: Brush,
  val borderDisabled: Brush,
  val borderFocused: Brush,
  val borderPressed: Brush,
  val borderHovered: Brush,
) {
  /**
   * This returns the brush itself. Jewel's colour lookups are composable and return a State that
   * tracks the control's state.
   */
  fun backgroundFor(s: ButtonState) = pick(s.isEnabled, s.isPressed, s.isHovered, s.isFocused, background, backgroundDisabled, backgroundPressed, backgroundHovered, backgroundFocused)

  fun contentFor(s: ButtonState) = pick(s.isEnabled, s.isPressed, s.isHovered, s.isFocused, content, contentDisabled, contentPressed, contentHovered, contentFocused)

  fun borderFor(s: ButtonState) = pick(s.isEnabled, s.isPressed, s.isHovered, s.isFocused, border, borderDisabled, borderPressed, borderHovered, borderFocused)
}

class ButtonMetrics(val cornerSize: CornerSize, val padding: PaddingValues, val minSize: DpSize, val borderWidth: Dp, val focusOutlineExpand: Dp)

class ButtonStyle(val colors: ButtonColors, val metrics: ButtonMetrics, val focusOutlineAlignment: Stroke.Alignment)

class IconButtonColors(
  val background: Color,
  val backgroundDisabled: Color,
  val backgroundSelected: Color,
  val backgroundPressed: Color,
  val backgroundHovered: Color,
  val border: Color,
  val borderPressed: Color,
) {
  fun backgroundFor(s: IconButtonState): Color =
    when {
      !s.isEnabled -> backgroundDisabled
      s.isPressed -> backgroundPressed
      s.isHovered -> backgroundHovered
      s.isSelected -> backgroundSelected
      else -> background
    }

  /**
   * A focused icon button takes the pressed border here, and a disabled one keeps the plain
   * border. Jewel's icon button colours keep a separate border colour for each state.
   */
  fun borderFor(s: IconButtonState): Color = if (s.isPressed || s.isFocused) borderPressed else border
}

class IconButtonMetrics(val cornerSize: CornerSize, val borderWidth: Dp, val padding: PaddingValues, val minSize: DpSize)

class IconButtonStyle(val colors: IconButtonColors, val metrics: IconButtonMetrics)

class ChipColors(
  val background: Brush,
  val backgroundDisabled: Brush,
  val backgroundFocused: Brush,
  val backgroundPressed: Brush,
  val backgroundHovered: Brush,
  val backgroundSelected: Brush,
  val backgroundSelectedDisabled: Brush,
  val backgroundSelectedPressed: Brush,
  val backgroundSelectedFocused: Brush,
  val backgroundSelectedHovered: Brush,
  val content: Color,
  val contentDisabled: Color,
  val contentFocused: Color,
  val contentPressed: Color,
  val contentHovered: Color,
  val contentSelected: Color,
  val contentSelectedDisabled: Color,
  val contentSelectedPressed: Color,
  val contentSelectedFocused: Color,
  val contentSelectedHovered: Color,
  val border: Color,
  val borderDisabled: Color,
  val borderFocused: Color,
  val borderPressed: Color,
  val borderHovered: Color,
  val borderSelected: Color,
  val borderSelectedDisabled: Color,
  val borderSelectedPressed: Color,
  val borderSelectedFocused: Color,
  val borderSelectedHovered: Color,
) {
  /**
   * Selection arrives as a separate flag next to a ButtonState. Jewel's chip colours read
   * selection from a ChipState and, like its other colour lookups, return a State.
   */
  fun backgroundFor(s: ButtonState, selected: Boolean) =
    if (selected) pick(s.isEnabled, s.isPressed, s.isHovered, s.isFocused, backgroundSelected, backgroundSelectedDisabled, backgroundSelectedPressed, backgroundSelectedHovered, backgroundSelectedFocused)
    else pick(s.isEnabled, s.isPressed, s.isHovered, s.isFocused, background, backgroundDisabled, backgroundPressed, backgroundHovered, backgroundFocused)

  fun contentFor(s: ButtonState, selected: Boolean) =
    if (selected) pick(s.isEnabled, s.isPressed, s.isHovered, s.isFocused, contentSelected, contentSelectedDisabled, contentSelectedPressed, contentSelectedHovered, contentSelectedFocused)
    else pick(s.isEnabled, s.isPressed, s.isHovered, s.isFocused, content, contentDisabled, contentPressed, contentHovered, contentFocused)

  fun borderFor(s: ButtonState, selected: Boolean) =
    if (selected) pick(s.isEnabled, s.isPressed, s.isHovered, s.isFocused, borderSelected, borderSelectedDisabled, borderSelectedPressed, borderSelectedHovered, borderSelectedFocused)
    else pick(s.isEnabled, s.isPressed, s.isHovered, s.isFocused, border, borderDisabled, borderPressed, borderHovered, borderFocused)
}

class ChipMetrics(val cornerSize: CornerSize, val padding: PaddingValues, val borderWidth: Dp)

class ChipStyle(val colors: ChipColors, val metrics: ChipMetrics)

class LinkColors(
  val content: Color,
  val contentDisabled: Color,
  val contentFocused: Color,
  val contentPressed: Color,
  val contentHovered: Color,
  val contentVisited: Color,
)

class LinkMetrics(val textIconGap: Dp, val iconSize: DpSize)

class LinkIcons(val externalLink: IconKey)

enum class LinkUnderlineBehavior { ShowAlways, ShowOnHover }

class LinkStyle(val colors: LinkColors, val metrics: LinkMetrics, val icons: LinkIcons, val underlineBehavior: LinkUnderlineBehavior)

val LocalLinkStyle = staticCompositionLocalOf<LinkStyle> { error("No LinkStyle provided") }

data class TextFieldColors(
  val background: Color,
  val content: Color,
  val focusedContent: Color,
  val border: Color,
  val borderFocused: Color,
  val placeholder: Color,
  val contentDisabled: Color,
)

class TextFieldMetrics(val borderWidth: Dp, val contentPadding: PaddingValues, val cornerSize: CornerSize, val minSize: DpSize)

class TextFieldStyle(val colors: TextFieldColors, val metrics: TextFieldMetrics, val iconButtonStyle: IconButtonStyle)

class TextAreaMetrics(val borderWidth: Dp, val contentPadding: PaddingValues, val cornerSize: CornerSize, val minSize: DpSize)

class TextAreaStyle(val colors: TextFieldColors, val metrics: TextAreaMetrics)

class PopupContainerColors(val background: Color, val border: Color, val shadow: Color)

class PopupContainerMetrics(val cornerSize: CornerSize, val menuMargin: PaddingValues, val offset: DpOffset, val shadowSize: Dp, val borderWidth: Dp)

class PopupContainerStyle(val isDark: Boolean, val colors: PopupContainerColors, val metrics: PopupContainerMetrics)

class MenuColors(val background: Color, val border: Color, val shadow: Color, val itemContent: Color, val itemContentDisabled: Color, val itemBackgroundHovered: Color, val separator: Color)

class MenuMetrics(val cornerSize: CornerSize, val menuMargin: PaddingValues, val offset: DpOffset, val shadowSize: Dp, val borderWidth: Dp, val itemPadding: PaddingValues)

class MenuStyle(val isDark: Boolean, val colors: MenuColors, val metrics: MenuMetrics)

val LocalMenuStyle = staticCompositionLocalOf<MenuStyle> { error("No MenuStyle provided") }

class GroupHeaderColors(val divider: Color)

class GroupHeaderMetrics(val dividerThickness: Dp, val indent: Dp)

class GroupHeaderStyle(val colors: GroupHeaderColors, val metrics: GroupHeaderMetrics)

class SimpleListItemColors(val backgroundSelected: Color, val backgroundSelectedActive: Color)

class SimpleListItemMetrics(val selectionBackgroundCornerSize: CornerSize)

class SimpleListItemStyle(val colors: SimpleListItemColors, val metrics: SimpleListItemMetrics)

class BannerColors(val background: Color, val border: Color)

class InlineBannerStyle(val colors: BannerColors, val icon: IconKey)

class InlineBannerStyles(val information: InlineBannerStyle, val warning: InlineBannerStyle, val error: InlineBannerStyle)
