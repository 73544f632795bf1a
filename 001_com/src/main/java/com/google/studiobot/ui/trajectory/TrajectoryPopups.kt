/*
 * Routes popup containers and popup menus either to the standard Jewel popups or, when a
 * PopupRenderer is provided through LocalTrajectoryPopupRenderer, to a renderer-backed popup
 * placed against the owning window's on-screen bounds. In the renderer path, each popup creates a
 * PopupFocusServices holder. CapturePopupFocusServices fills it from inside the popup content
 * after composition, and the popup's key handler reads it to move focus or close menus. Until the
 * content has composed once, the holder is empty and key events are left unhandled. Window bounds
 * come from the Swing ancestor window, taken relative to its screen's origin and multiplied by the
 * system scale; constrainedIn shifts a rect to fit inside given bounds.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.intellij.ui.scale.JBUIScale
import javax.swing.JComponent
import javax.swing.SwingUtilities
import kotlin.math.roundToInt
import org.jetbrains.jewel.foundation.JewelFlags
import org.jetbrains.jewel.foundation.LocalComponent
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.modifier.border
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.OverrideDarkMode
import org.jetbrains.jewel.ui.component.DefaultMenuController
import org.jetbrains.jewel.ui.component.LocalMenuController
import org.jetbrains.jewel.ui.component.MenuContent
import org.jetbrains.jewel.ui.component.MenuController
import org.jetbrains.jewel.ui.component.MenuScope
import org.jetbrains.jewel.ui.component.Popup
import org.jetbrains.jewel.ui.component.PopupMenu
import org.jetbrains.jewel.ui.component.PopupRenderer
import org.jetbrains.jewel.ui.component.styling.LocalMenuStyle
import org.jetbrains.jewel.ui.component.styling.MenuStyle
import org.jetbrains.jewel.ui.component.styling.PopupContainerStyle
import org.jetbrains.jewel.ui.theme.menuStyle
import org.jetbrains.jewel.ui.theme.popupContainerStyle

/**
 * Holds the [PopupRenderer] that Trajectory-hosted popups should use. When it is `null`, the
 * regular Jewel popups are used instead.
 */
val LocalTrajectoryPopupRenderer = compositionLocalOf<PopupRenderer?> { null }

/**
 * Shared popup container for Jewel popup entry points.
 *
 * - Without a [LocalTrajectoryPopupRenderer], the standard Jewel popup is used.
 * - With a [LocalTrajectoryPopupRenderer], the same content is shown through that renderer.
 */
@Composable
fun TrajectoryPopupContainer(
    onDismissRequest: () -> Unit,
    horizontalAlignment: Alignment.Horizontal,
    modifier: Modifier = Modifier,
    style: PopupContainerStyle = JewelTheme.popupContainerStyle,
    content: @Composable () -> Unit,
) {
    // The renderer is read on every composition, so providing or removing it switches between the
    // two branches. The early return keeps the renderer-backed setup from running while the plain
    // Jewel popup is shown.
    val popupRenderer = LocalTrajectoryPopupRenderer.current
    if (popupRenderer == null) {
        InSceneContainerPopup(
            onDismissRequest = onDismissRequest,
            horizontalAlignment = horizontalAlignment,
            modifier = modifier,
            style = style,
            content = content,
        )
        return
    }

    // Focus services are captured from inside the popup content so key events can move focus there.
    val localFocusServices = remember { PopupFocusServices() }
    // Offset, margin and corner size are unpacked from the style metrics because
    // RendererBackedPopup takes them as separate values rather than the style itself.
    val contentOffset = style.metrics.offset
    val contentMargin = style.metrics.menuMargin
    val cornerSize = style.metrics.cornerSize
    // Keyed on the holder, so the same lambda survives recompositions. The holder is filled in
    // later by CapturePopupFocusServices, so this handler returns false for every key until that
    // has happened.
    val onKeyEvent = remember(localFocusServices) {
        { event: KeyEvent ->
            localFocusServices.handleContainerKeyEvent(event)
        }
    }
    RendererBackedPopup(
        renderer = popupRenderer,
        onDismissRequest = onDismissRequest,
        horizontalAlignment = horizontalAlignment,
        contentOffset = contentOffset,
        contentMargin = contentMargin,
        cornerSize = cornerSize,
        onKeyEvent = onKeyEvent,
    ) {
        // Runs inside the popup, so the focus and input-mode managers it records belong to the
        // popup's own composition, not the caller's.
        CapturePopupFocusServices(localFocusServices)
        OverrideDarkMode(style.isDark) {
            val shape = RoundedCornerShape(style.metrics.cornerSize)
            // Unlike the in-scene path, this branch draws only the border, background and clip,
            // with no drop shadow.
            Column(
                modifier = modifier
                    .border(Stroke.Alignment.Inside, style.metrics.borderWidth, style.colors.border, shape)
                    .background(style.colors.background, shape)
                    .clip(shape),
            ) {
                content()
            }
        }
    }
}

/**
 * Normal Jewel popup used outside Trajectory.
 */
@Composable
private fun InSceneContainerPopup(
    onDismissRequest: () -> Unit,
    horizontalAlignment: Alignment.Horizontal,
    modifier: Modifier,
    style: PopupContainerStyle,
    content: @Composable () -> Unit,
) {
    // Focus services are captured from inside the popup content so key events can move focus there.
    val localFocusServices = remember { PopupFocusServices() }
    // Density is a remember key because the provider is built with it; a density change builds a
    // new provider.
    val density = LocalDensity.current
    val positionProvider = remember(horizontalAlignment, style, density) {
        // getWindowBounds yields null here, so this provider is given no window bounds to keep the
        // popup inside.
        WindowBoundedPositionProvider(
            alignment = horizontalAlignment,
            offset = style.metrics.offset,
            contentMargin = style.metrics.menuMargin,
            density = density,
            getWindowBounds = { null },
        )
    }
    val cornerSize = style.metrics.cornerSize
    val popupProperties = PopupProperties(focusable = true)
    val onKeyEvent = remember(localFocusServices) {
        { event: KeyEvent ->
            localFocusServices.handleContainerKeyEvent(event)
        }
    }
    // The handler is passed as onKeyEvent with no preview handler, so under Compose's key-event
    // order, focused content inside the popup sees each key before this handler does.
    Popup(
        popupPositionProvider = positionProvider,
        cornerSize = cornerSize,
        onDismissRequest = onDismissRequest,
        properties = popupProperties,
        onPreviewKeyEvent = null,
        onKeyEvent = onKeyEvent,
    ) {
        CapturePopupFocusServices(localFocusServices)
        OverrideDarkMode(style.isDark) {
            val shape = RoundedCornerShape(style.metrics.cornerSize)
            Column(
                modifier = modifier
                    .popupShadowAndBorder(style, shape)
                    .background(style.colors.background, shape)
                    .clip(shape),
            ) {
                content()
            }
        }
    }
}

/**
 * Draws a shadow plus border unless Jewel's custom popup renderer is enabled.
 */
private fun Modifier.popupShadowAndBorder(
    style: PopupContainerStyle,
    shape: Shape,
): Modifier = if (JewelFlags.useCustomPopupRenderer) {
    // With Jewel's custom popup renderer enabled, the modifier is returned unchanged, so neither
    // the shadow nor the border is drawn here.
    this
} else {
    // The border uses Stroke.Alignment.Inside, so its stroke stays within the same shape that the
    // caller's background and clip then use.
    this
        .dropShadow(shape, Shadow(style.metrics.shadowSize, style.colors.shadow))
        .border(Stroke.Alignment.Inside, style.metrics.borderWidth, style.colors.border, shape)
}

/**
 * Trajectory-aware drop-in for Jewel's [PopupMenu].
 *
 * - Without a [LocalTrajectoryPopupRenderer], the regular Jewel popup menu is used.
 * - With a [LocalTrajectoryPopupRenderer], the menu is rendered through [RendererBackedPopup].
 */
@Composable
fun TrajectoryPopupMenu(
    onDismissRequest: (InputMode) -> Boolean,
    horizontalAlignment: Alignment.Horizontal,
    modifier: Modifier = Modifier,
    style: MenuStyle = JewelTheme.menuStyle,
    adContent: (@Composable () -> Unit)? = null,
    content: MenuScope.() -> Unit,
) {
    // Same switch as in TrajectoryPopupContainer. The plain Jewel PopupMenu receives the original
    // InputMode-aware dismiss callback, and the early return skips the renderer path.
    val popupRenderer = LocalTrajectoryPopupRenderer.current
    if (popupRenderer == null) {
        PopupMenu(
            onDismissRequest = onDismissRequest,
            horizontalAlignment = horizontalAlignment,
            modifier = modifier,
            style = style,
            adContent = adContent,
            content = content,
        )
        return
    }

    // Focus services are captured from inside the popup content so key events can move focus there.
    val localFocusServices = remember { PopupFocusServices() }
    // Shared with the menu content through LocalMenuController.
    val menuController = remember(onDismissRequest) { DefaultMenuController(onDismissRequest) }
    // The renderer popup's dismiss callback takes no input mode, so outside dismissals are
    // reported as InputMode.Touch and the Boolean result of onDismissRequest is dropped. This
    // lambda and the menu controller are both keyed on onDismissRequest, so passing a new callback
    // instance rebuilds them.
    val localDismissRequest: () -> Unit = remember(onDismissRequest) {
        { onDismissRequest(InputMode.Touch) }
    }
    val contentOffset = style.metrics.offset
    val contentMargin = style.metrics.menuMargin
    val cornerSize = style.metrics.cornerSize
    // Keyed on both the holder and the controller, so Escape reaches the same controller that
    // MenuContent sees through LocalMenuController.
    val onKeyEvent = remember(localFocusServices, menuController) {
        { event: KeyEvent ->
            val localFocusManager = localFocusServices.focusManager
            val localInputModeManager = localFocusServices.inputModeManager
            // Both managers are set only after the popup content's first composition; until then
            // every key is reported as unhandled.
            if (localFocusManager != null && localInputModeManager != null) {
                handleMenuKeyEvent(
                    keyEvent = event,
                    focusManager = localFocusManager,
                    inputModeManager = localInputModeManager,
                    menuController = menuController,
                )
            } else {
                false
            }
        }
    }
    RendererBackedPopup(
        renderer = popupRenderer,
        onDismissRequest = localDismissRequest,
        horizontalAlignment = horizontalAlignment,
        contentOffset = contentOffset,
        contentMargin = contentMargin,
        cornerSize = cornerSize,
        onKeyEvent = onKeyEvent,
    ) {
        // CapturePopupFocusServices reads only the focus and input-mode locals. Its place outside
        // CompositionLocalProvider therefore does not change what it records.
        CapturePopupFocusServices(localFocusServices)
        OverrideDarkMode(style.isDark) {
            // MenuContent reads these locals, so menu items reach the same controller the key
            // handler closes, and the style passed in replaces the theme's menu style.
            CompositionLocalProvider(
                LocalMenuController provides menuController,
                LocalMenuStyle provides style,
            ) {
                MenuContent(modifier = modifier, adContent = adContent, content = content)
            }
        }
    }
}

/**
 * Popup host that renders through the given [renderer], positioned within the bounds of the owning
 * window.
 */
@Composable
private fun RendererBackedPopup(
    renderer: PopupRenderer,
    onDismissRequest: () -> Unit,
    horizontalAlignment: Alignment.Horizontal,
    contentOffset: DpOffset,
    contentMargin: PaddingValues,
    cornerSize: CornerSize,
    onKeyEvent: ((KeyEvent) -> Boolean)? = null,
    content: @Composable () -> Unit,
) {
    // Every renderer-backed popup is focusable and has no window shape. The position provider is
    // remembered, so it is rebuilt only when alignment, offset, margin, density or the parent
    // component change.
    renderer.Popup(
        popupPositionProvider = rememberWindowBoundedPositionProvider(
            alignment = horizontalAlignment,
            contentOffset = contentOffset,
            contentMargin = contentMargin,
        ),
        properties = PopupProperties(focusable = true),
        onDismissRequest = onDismissRequest,
        onPreviewKeyEvent = null,
        onKeyEvent = onKeyEvent,
        cornerSize = cornerSize,
        windowShape = null,
        content = content,
    )
}

/**
 * Records the [androidx.compose.ui.platform.LocalFocusManager] and
 * [androidx.compose.ui.platform.LocalInputModeManager] from inside the popup content.
 *
 * Key events do not carry these services, so they are stored for the key handlers to use.
 */
@Composable
private fun CapturePopupFocusServices(focusServices: PopupFocusServices) {
    // Locals are read during composition, but the holder is written in SideEffect, which runs only
    // after a composition is applied. A discarded composition therefore never leaves its managers
    // in the holder, and each applied recomposition rewrites them.
    val focusManager = LocalFocusManager.current
    val inputModeManager = LocalInputModeManager.current
    SideEffect {
        focusServices.focusManager = focusManager
        focusServices.inputModeManager = inputModeManager
    }
}

/**
 * Moves focus on arrow and Tab key presses, switching to keyboard input mode.
 *
 * Returns whether focus was moved; other keys are not handled.
 */
private fun PopupFocusServices.handleContainerKeyEvent(
    keyEvent: KeyEvent,
): Boolean {
    // If either manager has not been captured yet, the key is left unhandled.
    val focusManager = focusManager ?: return false
    val inputModeManager = inputModeManager ?: return false
    // Only key-down is handled, so the matching key-up and any other event type return false.
    if (keyEvent.type != KeyEventType.KeyDown) return false

    return when (keyEvent.key) {
        // Arrow keys use the spatial Down and Up directions and return moveFocus's result. A press
        // with no focus target in that direction is reported as unhandled and can reach outer
        // handlers.
        Key.DirectionDown -> {
            // Keyboard input mode is requested before focus moves, even when the move then finds
            // no target.
            inputModeManager.requestInputMode(InputMode.Keyboard)
            focusManager.moveFocus(FocusDirection.Down)
        }

        Key.DirectionUp -> {
            inputModeManager.requestInputMode(InputMode.Keyboard)
            focusManager.moveFocus(FocusDirection.Up)
        }

        // Tab moves to the next item in focus order, and Shift+Tab to the previous one.
        Key.Tab -> {
            inputModeManager.requestInputMode(InputMode.Keyboard)
            val direction = if (keyEvent.isShiftPressed) FocusDirection.Previous else FocusDirection.Next
            focusManager.moveFocus(direction)
        }

        else -> false
    }
}

/**
 * Menu keyboard handling: the arrow keys move focus between items and Escape closes all menus.
 */
private fun handleMenuKeyEvent(
    keyEvent: KeyEvent,
    focusManager: FocusManager,
    inputModeManager: InputModeManager,
    menuController: MenuController,
): Boolean {
    // Unlike handleContainerKeyEvent, this takes managers that are already captured; the caller
    // checks them for null.
    if (keyEvent.type != KeyEventType.KeyDown) return false

    return when (keyEvent.key) {
        // Arrows move in focus order (Next and Previous) rather than spatially. The key is
        // reported as handled even when moveFocus finds no item, so arrow presses never leave the
        // menu.
        Key.DirectionDown -> {
            inputModeManager.requestInputMode(InputMode.Keyboard)
            focusManager.moveFocus(FocusDirection.Next)
            true
        }

        Key.DirectionUp -> {
            inputModeManager.requestInputMode(InputMode.Keyboard)
            focusManager.moveFocus(FocusDirection.Previous)
            true
        }

        // Escape closes the whole menu chain through the controller, with ignoreEnabled set to
        // true, and reports keyboard as the input mode.
        Key.Escape -> {
            inputModeManager.requestInputMode(InputMode.Keyboard)
            menuController.closeAll(InputMode.Keyboard, ignoreEnabled = true)
            true
        }

        else -> false
    }
}

/**
 * Remembers a position provider that keeps the popup within the bounds of the window owning
 * [LocalComponent], when those bounds are available.
 */
@Composable
private fun rememberWindowBoundedPositionProvider(
    alignment: Alignment.Horizontal,
    contentOffset: DpOffset,
    contentMargin: PaddingValues,
): PopupPositionProvider {
    // Density and the parent component are remember keys, so a change of density or of hosting
    // component builds a fresh provider.
    val density = LocalDensity.current
    val parentComponent = LocalComponent.current
    return remember(alignment, contentOffset, contentMargin, density, parentComponent) {
        // The bounds lambda calls windowBoundsOnDisplay each time it is invoked rather than
        // capturing bounds once, so a moved or resized window is seen without a new provider. It
        // yields null while the component is not showing.
        WindowBoundedPositionProvider(
            alignment = alignment,
            offset = contentOffset,
            contentMargin = contentMargin,
            density = density,
            getWindowBounds = { parentComponent.windowBoundsOnDisplay() },
        )
    }
}

// Shifts this rect inside [bounds]; if it does not fit, its top-left corner stays inside.
internal fun IntRect.constrainedIn(bounds: IntRect): IntRect {
    // Example: width 40 at left 90, with bounds from 0 to 100, overflows on the right, so x
    // becomes 100 - 40 = 60. With width 150, x would be -50 and is raised to 0, which leaves the
    // right edge at 150, past the bounds.
    val constrainedX = (if (right > bounds.right) bounds.right - width else left)
        .coerceAtLeast(bounds.left)
    // The same rule applies to y. The rect moves up only when its bottom overflows, and a rect
    // starting above bounds.top is moved down to it by coerceAtLeast.
    val constrainedY = (if (bottom > bounds.bottom) bounds.bottom - height else top)
        .coerceAtLeast(bounds.top)
    // Width and height are kept as given; only the position changes.
    return IntRect(
        left = constrainedX,
        top = constrainedY,
        right = constrainedX + width,
        bottom = constrainedY + height,
    )
}

/**
 * Returns the owning window's rectangle relative to the top-left of its screen, scaled by the
 * system scale. It returns null when the component is not showing, has no window ancestor or has
 * no graphics configuration.
 */
private fun JComponent.windowBoundsOnDisplay(): IntRect? {
    if (!isShowing) return null
    val window = SwingUtilities.getWindowAncestor(this) ?: return null
    val graphicsConfiguration = graphicsConfiguration ?: return null
    // Each coordinate is multiplied by JBUIScale.sysScale for this component.
    val scale = JBUIScale.sysScale(this)
    val screenBounds = graphicsConfiguration.bounds
    val windowBounds = window.bounds
    // Example: screen origin x 1920, window x 2020, width 800 and scale 2 give left (2020 - 1920)
    // * 2 = 200 and right (100 + 800) * 2 = 1800. Each edge is rounded on its own, so the result's
    // width can differ by one from the rounded scaled width.
    return IntRect(
        left = (windowBounds.x - screenBounds.x).scaledValue(scale),
        top = (windowBounds.y - screenBounds.y).scaledValue(scale),
        right = (windowBounds.x - screenBounds.x + windowBounds.width).scaledValue(scale),
        bottom = (windowBounds.y - screenBounds.y + windowBounds.height).scaledValue(scale),
    )
}

/**
 * roundToInt rounds to the nearest integer, so 101 * 1.25 = 126.25 becomes 126. It throws if the
 * product is NaN.
 */
private fun Int.scaledValue(scale: Float): Int = (this * scale).roundToInt()
