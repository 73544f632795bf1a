// Stand-in for Jewel's menus and popups (org.jetbrains.jewel.ui.component): a popup on Compose's
// own popup, a popup renderer hook, popup menus built from a menu scope, dropdowns, and the menu
// controller that closes a menu when an item is chosen.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import java.awt.Shape
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.OverrideDarkMode
import org.jetbrains.jewel.ui.component.styling.LocalMenuStyle
import org.jetbrains.jewel.ui.component.styling.MenuStyle
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.theme.menuStyle
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle
import androidx.compose.ui.window.Popup as ComposePopup

/** Draws popups; a host can hand in its own to show them in other windows. */
interface PopupRenderer {
  @Deprecated("Please use the overload with windowShape.")
  @Composable
  fun Popup(
    popupPositionProvider: PopupPositionProvider,
    properties: PopupProperties,
    onDismissRequest: (() -> Unit)?,
    onPreviewKeyEvent: ((KeyEvent) -> Boolean)?,
    onKeyEvent: ((KeyEvent) -> Boolean)?,
    cornerSize: CornerSize,
    content: @Composable () -> Unit,
  )

  @Composable
  fun Popup(
    popupPositionProvider: PopupPositionProvider,
    properties: PopupProperties,
    onDismissRequest: (() -> Unit)?,
    onPreviewKeyEvent: ((KeyEvent) -> Boolean)?,
    onKeyEvent: ((KeyEvent) -> Boolean)?,
    cornerSize: CornerSize,
    windowShape: ((IntSize) -> Shape?)?,
    content: @Composable () -> Unit,
  )
}

/** Shows popups with Compose's own popup, in the window of the composition. */
object ComposePopupRenderer : PopupRenderer {
  @Deprecated("Please use the overload with windowShape.")
  @Composable
  override fun Popup(
    popupPositionProvider: PopupPositionProvider,
    properties: PopupProperties,
    onDismissRequest: (() -> Unit)?,
    onPreviewKeyEvent: ((KeyEvent) -> Boolean)?,
    onKeyEvent: ((KeyEvent) -> Boolean)?,
    cornerSize: CornerSize,
    content: @Composable () -> Unit,
  ) = Popup(popupPositionProvider, properties, onDismissRequest, onPreviewKeyEvent, onKeyEvent, cornerSize, null, content)

  @Composable
  override fun Popup(
    popupPositionProvider: PopupPositionProvider,
    properties: PopupProperties,
    onDismissRequest: (() -> Unit)?,
    onPreviewKeyEvent: ((KeyEvent) -> Boolean)?,
    onKeyEvent: ((KeyEvent) -> Boolean)?,
    cornerSize: CornerSize,
    windowShape: ((IntSize) -> Shape?)?,
    content: @Composable () -> Unit,
  ) {
    ComposePopup(popupPositionProvider, onDismissRequest, properties, onPreviewKeyEvent ?: { false }, onKeyEvent ?: { false }, content)
  }
}

@Composable
fun Popup(
  popupPositionProvider: PopupPositionProvider,
  onDismissRequest: (() -> Unit)? = null,
  properties: PopupProperties = PopupProperties(),
  onPreviewKeyEvent: ((KeyEvent) -> Boolean)? = null,
  onKeyEvent: ((KeyEvent) -> Boolean)? = null,
  cornerSize: CornerSize = CornerSize(0.dp),
  content: @Composable () -> Unit,
) {
  // This stub always draws through ComposePopupRenderer, so no other PopupRenderer can take over;
  // Jewel's Popup goes through the renderer that the composition provides.
  ComposePopupRenderer.Popup(popupPositionProvider, properties, onDismissRequest, onPreviewKeyEvent, onKeyEvent, cornerSize, null, content)
}

/** Places a popup at [positionPx] from the anchor's top-left corner, aligned by [alignment]. */
@Composable
fun rememberPopupPositionProviderAtFixedPosition(positionPx: Offset, alignment: Alignment = Alignment.BottomEnd): PopupPositionProvider =
  remember(positionPx, alignment) {
    object : PopupPositionProvider {
      override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
        val anchor = IntOffset(anchorBounds.left + positionPx.x.toInt(), anchorBounds.top + positionPx.y.toInt())
        // The alignment says which point of the popup sits on the anchor point.
        val inPopup = alignment.align(IntSize.Zero, popupContentSize, layoutDirection)
        val x = (anchor.x - popupContentSize.width + inPopup.x).coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
        val y = (anchor.y - popupContentSize.height + inPopup.y).coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0))
        return IntOffset(x, y)
      }
    }
  }

/** Closes a menu: called with the input mode that closed it; returns whether it closed. */
interface MenuController {
  fun onDismissRequest(mode: InputMode): Boolean

  fun close(mode: InputMode) {
    onDismissRequest(mode)
  }

  /** Closes this menu and the menus it was opened from; [ignoreEnabled] closes even a busy one. */
  fun closeAll(mode: InputMode, ignoreEnabled: Boolean) {
    // This stub only runs this menu's own onDismissRequest and ignores ignoreEnabled, so menus
    // this one was opened from stay open; in Jewel, closeAll also closes those parent menus.
    onDismissRequest(mode)
  }
}

class DefaultMenuController(private val onDismissRequest: (InputMode) -> Boolean) : MenuController {
  override fun onDismissRequest(mode: InputMode): Boolean = onDismissRequest.invoke(mode)
}

val LocalMenuController = staticCompositionLocalOf<MenuController> { error("No MenuController provided") }

/** The items of a menu, collected in order. */
interface MenuScope {
  fun selectableItem(
    selected: Boolean,
    iconKey: IconKey? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
  )

  fun separator()

  /** An item that shows [content] and cannot be chosen, such as a section header. */
  fun passiveItem(content: @Composable () -> Unit)
}

private sealed interface MenuItem {
  class Selectable(val selected: Boolean, val iconKey: IconKey?, val enabled: Boolean, val onClick: () -> Unit, val content: @Composable () -> Unit) : MenuItem

  object Separator : MenuItem

  class Passive(val content: @Composable () -> Unit) : MenuItem
}

private class MenuItems : MenuScope {
  val items = mutableListOf<MenuItem>()

  override fun selectableItem(selected: Boolean, iconKey: IconKey?, enabled: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    items += MenuItem.Selectable(selected, iconKey, enabled, onClick, content)
  }

  override fun separator() {
    items += MenuItem.Separator
  }

  override fun passiveItem(content: @Composable () -> Unit) {
    items += MenuItem.Passive(content)
  }
}

/** A line between groups of menu items. */
fun MenuScope.separator() = separator()

/** The items of [content] in a column; choosing one runs it and closes the menu. */
@Composable
fun MenuContent(modifier: Modifier = Modifier, adContent: (@Composable () -> Unit)? = null, content: MenuScope.() -> Unit) {
  val style = LocalMenuStyle.current
  val controller = LocalMenuController.current
  val inputModeManager = LocalInputModeManager.current
  val items = remember(content) { MenuItems().apply(content).items }
  val shape = RoundedCornerShape(style.metrics.cornerSize)
  Column(
    modifier
      .width(IntrinsicSize.Max)
      .background(style.colors.background, shape)
      .border(style.metrics.borderWidth, style.colors.border, shape)
      .padding(style.metrics.menuMargin)
  ) {
    Column(Modifier.verticalScroll(rememberScrollState())) {
      for (item in items) {
        when (item) {
          is MenuItem.Passive -> item.content()
          MenuItem.Separator -> Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(style.colors.separator))
          is MenuItem.Selectable -> {
            val interactionSource = remember { MutableInteractionSource() }
            val hovered by interactionSource.collectIsHoveredAsState()
            Row(
              Modifier.fillMaxWidth()
                .background(if (hovered && item.enabled) style.colors.itemBackgroundHovered else androidx.compose.ui.graphics.Color.Transparent, RoundedCornerShape(4.dp))
                .clickable(interactionSource, null, item.enabled) {
                  item.onClick()
                  controller.close(inputModeManager.inputMode)
                }
                .padding(style.metrics.itemPadding),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              if (item.iconKey != null) Icon(item.iconKey, null, Modifier.size(16.dp)) else if (items.any { it is MenuItem.Selectable && it.iconKey != null }) Spacer(Modifier.width(16.dp))
              Spacer(Modifier.width(6.dp))
              CompositionLocalProvider(LocalContentColor provides if (item.enabled) style.colors.itemContent else style.colors.itemContentDisabled) {
                item.content()
              }
            }
          }
        }
      }
    }
    adContent?.invoke()
  }
}

/** Places a popup below its anchor, aligned to its start, centre or end. */
private class BelowAnchorPositionProvider(val alignment: Alignment.Horizontal, val offsetPx: IntOffset) : PopupPositionProvider {
  override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
    val x = anchorBounds.left + alignment.align(popupContentSize.width, anchorBounds.width, layoutDirection) + offsetPx.x
    val below = anchorBounds.bottom + offsetPx.y
    // Opens upwards when there is no room below.
    val y = if (below + popupContentSize.height > windowSize.height) (anchorBounds.top - popupContentSize.height - offsetPx.y).coerceAtLeast(0) else below
    return IntOffset(x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)), y)
  }
}

/** A menu in a popup below its anchor. [onDismissRequest] is called with how it was closed. */
@Composable
fun PopupMenu(
  onDismissRequest: (InputMode) -> Boolean,
  horizontalAlignment: Alignment.Horizontal,
  modifier: Modifier = Modifier,
  style: MenuStyle = JewelTheme.menuStyle,
  popupProperties: PopupProperties = PopupProperties(focusable = true),
  adContent: (@Composable () -> Unit)? = null,
  content: MenuScope.() -> Unit,
) {
  val controller = remember(onDismissRequest) { DefaultMenuController(onDismissRequest) }
  val inputModeManager = LocalInputModeManager.current
  val density = androidx.compose.ui.platform.LocalDensity.current
  val offset = with(density) { IntOffset(style.metrics.offset.x.roundToPx(), style.metrics.offset.y.roundToPx()) }
  // Only Escape is handled while the popup has focus; Jewel's menus also move between items with
  // the arrow keys and choose one with Enter.
  ComposePopup(
    popupPositionProvider = remember(horizontalAlignment, offset) { BelowAnchorPositionProvider(horizontalAlignment, offset) },
    onDismissRequest = { onDismissRequest(inputModeManager.inputMode) },
    properties = popupProperties,
    onKeyEvent = { event ->
      if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) onDismissRequest(InputMode.Keyboard) else false
    },
  ) {
    OverrideDarkMode(style.isDark) {
      CompositionLocalProvider(LocalMenuController provides controller, LocalMenuStyle provides style) {
        MenuContent(modifier, adContent, content)
      }
    }
  }
}

/** A button showing [content] that opens a menu of [menuContent] below it. */
@Composable
fun Dropdown(
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  menuModifier: Modifier = Modifier,
  menuContent: MenuScope.() -> Unit,
  content: @Composable BoxScope.() -> Unit,
) {
  var expanded by remember { mutableStateOf(false) }
  Box(modifier) {
    OutlinedButton(onClick = { expanded = !expanded }, enabled = enabled, style = JewelTheme.outlinedButtonStyle) {
      Box { content() }
      Spacer(Modifier.width(6.dp))
      Icon(org.jetbrains.jewel.ui.icons.AllIconsKeys.General.ChevronDown, null, Modifier.size(12.dp))
    }
    if (expanded) {
      PopupMenu(onDismissRequest = { expanded = false; true }, horizontalAlignment = Alignment.Start, modifier = menuModifier, content = menuContent)
    }
  }
}
