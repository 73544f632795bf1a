/*
 * Builds the Swing component that hosts the Compose trajectory UI. createTrajectoryPanel collects
 * the controller's UI state inside a Compose panel, supplies the code highlighter and flags as
 * composition locals, and renders TrajectoryUi with the controller's action handler and, when one
 * exists, an embedded Swing editor. ProvideTrajectoryPopupRenderer switches the popup renderer
 * while a timeline's nested editor is open. The returned component is wrapped so IDE data lookups
 * can reach the nested editor host, and constrainedSize enforces a minimum content size by
 * overflowing rather than shrinking.
 */
package com.google.studiobot.host.trajectory

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.LocalStudioBotFlags
import com.android.studio.ml.bot.ui.compose.ProvideUnscaledDensity
import com.android.studio.ml.bot.ui.compose.StudioBotComposePanel
import com.google.studiobot.controller.TrajectoryPanelController
import com.google.studiobot.controller.querybox.ChangesDrawerService
import com.google.studiobot.ui.NestedEditorUiState
import com.google.studiobot.ui.TrajectoryUiState
import com.google.studiobot.ui.api.TrajectoryDataKeys
import com.google.studiobot.ui.trajectory.LocalTrajectoryPopupRenderer
import com.google.studiobot.ui.trajectory.TrajectoryUi
import com.intellij.openapi.actionSystem.UiDataProvider
import java.awt.GraphicsEnvironment
import javax.swing.JComponent
import org.jetbrains.jewel.foundation.code.highlighting.CodeHighlighter
import org.jetbrains.jewel.foundation.code.highlighting.LocalCodeHighlighter
import org.jetbrains.jewel.foundation.theme.JewelTheme

fun createTrajectoryPanel(
  controller: TrajectoryPanelController,
  changesDrawerService: ChangesDrawerService,
  codeHighlighter: CodeHighlighter,
  studioBotFlags: StudioBotFlags,
): JComponent {
  val rawComposePanel = StudioBotComposePanel {
    // Kept as a State object rather than read at once, so the popup provider below can derive from
    // it inside its own derivedStateOf.
    val uiState = controller.uiState.collectAsState()

    CompositionLocalProvider(
      LocalCodeHighlighter provides codeHighlighter,
      LocalStudioBotFlags provides studioBotFlags,
    ) {
      ProvideTrajectoryPopupRenderer(uiState) {
        TrajectoryUi(
          state = uiState.value,
          toolPresenterStore = controller.toolPresenterStore,
          onEvent = remember(controller) { controller::onAction },
          changesDrawer = { changesConversationId ->
            changesDrawerService.Render(changesConversationId)
          },
          modifier =
            Modifier.background(JewelTheme.globalColors.toolwindowBackground)
              .fillMaxSize()
              .constrainedSize(minWidth = 360.dp, minHeight = 300.dp),
          nestedEditor = {
            controller.timelineController.nestedEditorComponent?.let { editorComponent ->
              if (GraphicsEnvironment.isHeadless()) {
                // No Swing embedding without a display.
                return@let
              }
              // SwingPanel calls its factory only once per composition slot, so keying on the
              // component builds a new panel when the controller swaps in a different editor
              // instance.
              key(editorComponent) {
                ProvideUnscaledDensity {
                  SwingPanel(factory = { editorComponent }, modifier = Modifier.fillMaxSize())
                }
              }
            }
          },
        )
      }
    }
  }

  // The sink lambda runs when a data context is built, so it reports whichever host the timeline
  // controller holds at that moment.
  val wrappedComponent =
    UiDataProvider.wrapComponent(rawComposePanel) { sink ->
      sink.set(TrajectoryDataKeys.NESTED_EDITOR_HOST, controller.timelineController.nestedEditorHost)
    }

  return wrappedComponent
}

@Composable
private fun ProvideTrajectoryPopupRenderer(uiState: State<TrajectoryUiState>, content: @Composable () -> Unit) {
  // derivedStateOf means readers are invalidated only when the boolean flips, not on every new
  // trajectory state.
  val isNestedEditorOpen by remember(uiState) {
    derivedStateOf {
      val timeline = uiState.value as? TrajectoryUiState.Timeline
      timeline?.nestedEditorUiState is NestedEditorUiState.Open
    }
  }
  CompositionLocalProvider(
    LocalTrajectoryPopupRenderer provides
      when {
        // PremeasuredPopupRenderer is provided only for a Timeline state with an open nested
        // editor; every other state, including non-Timeline ones, provides null.
        isNestedEditorOpen -> PremeasuredPopupRenderer
        else -> null
      },
    content = content,
  )
}

/**
 * Unspecified bounds fall back to 0 and Int.MAX_VALUE dp, so only the given limits apply.
 */
private fun Modifier.constrainedSize(
  minWidth: Dp = Dp.Unspecified,
  maxWidth: Dp = Dp.Unspecified,
  minHeight: Dp = Dp.Unspecified,
  maxHeight: Dp = Dp.Unspecified,
  contentAlignment: Alignment = Alignment.Center,
): Modifier =
  this.layout { measurable, constraints ->
    val (availableWidth, availableHeight) = constraints.maxWidth to constraints.maxHeight
    // At density 2 with 500px available and minWidth 360.dp, the width is coerced up to 720px,
    // wider than the space. A minimum above the maximum makes coerceIn throw.
    val constrainedWidth = availableWidth.coerceIn(
      minimumValue = minWidth.takeOrElse { 0.dp }.roundToPx(),
      maximumValue = maxWidth.takeOrElse { Int.MAX_VALUE.dp }.roundToPx(),
    )
    val constrainedHeight = availableHeight.coerceIn(
      minimumValue = minHeight.takeOrElse { 0.dp }.roundToPx(),
      maximumValue = maxHeight.takeOrElse { Int.MAX_VALUE.dp }.roundToPx(),
    )
    // Fixed constraints force the child to exactly the coerced size, ignoring the incoming
    // minimums.
    val placeable =
      measurable.measure(Constraints.fixed(width = constrainedWidth, height = constrainedHeight))
    // The modifier always reports the full incoming maximum size, so the parent never sees the
    // overflow.
    layout(constraints.maxWidth, availableHeight) {
      // With a child larger than the space, Center yields a negative offset, e.g. 720 in 500 gives
      // x = -110, splitting the overflow evenly on both sides.
      val alignedPosition =
        contentAlignment.align(
          size = IntSize(width = placeable.width, height = placeable.height),
          space = IntSize(width = constraints.maxWidth, height = constraints.maxHeight),
          layoutDirection = layoutDirection,
        )
      placeable.place(position = alignedPosition)
    }
  }
