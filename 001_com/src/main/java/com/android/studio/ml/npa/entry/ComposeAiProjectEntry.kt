package com.android.studio.ml.npa.entry

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.android.studio.ml.onboarding.common.v2.GeminiUserSessionState
import com.android.tools.idea.npw.project.ProjectEntryListCell
import icons.StudioIconsCompose
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider

/**
 * Ten entries, the same count as lightColors and stops; keep all three the same length when
 * editing.
 */
private val darkColors =
  listOf(
    Color(0xFF3574F0),
    Color(0xFF366ACE),
    Color(0xFF3574F0),
    Color(0xFF955AE0),
    Color(0xFF366ACE),
    Color(0xFF955AE0),
    Color(0xFF366ACE),
    Color(0xFF3574F0),
    Color.Transparent,
    Color.Transparent,
  )

/**
 * Holds the same ten-entry layout as darkColors, with transparent entries in the same last two
 * places.
 */
private val lightColors =
  listOf(
    Color(0xFF588CF3),
    Color(0xFF709CF5),
    Color(0xFF588CF3),
    Color(0xFF834DF0),
    Color(0xFF709CF5),
    Color(0xFF834DF0),
    Color(0xFF709CF5),
    Color(0xFF588CF3),
    Color.Transparent,
    Color.Transparent,
  )

/**
 * Ten offsets, one per entry in each colour list; they are not ascending, since the last returns
 * to 0.0f.
 */
val stops =
  listOf(
    0.0f, // Left edge
    0.09f,
    0.20f,
    0.24f,
    0.35f,
    0.44f,
    0.50f, // Center
    0.56f,
    0.75f,
    0.0f, // Solid transparent
  )

/**
 * List cell for this entry in the new project panel
 *
 * @param isSelected true if this cell is currently selected in the new project panel.
 * @param isFocused true if this cell is currently focused.
 */
@Composable
fun AiListCell(isSelected: Boolean, isFocused: Boolean) {
  Column {
    ProjectEntryListCell(
      "Create with AI…",
      StudioIconsCompose.StudioBot.genericAiAction,
      isSelected,
      isFocused,
    )

    // The 260dp width includes the 20dp side padding, so the drawn line is 260 - 2 × 20 = 220dp
    // long.
    Divider(
      orientation = Orientation.Horizontal,
      modifier = Modifier.width(260.dp).padding(horizontal = 20.dp, vertical = 8.dp),
      thickness = 3.dp,
    )
  }
}

/**
 * Every session state yields a NotReady value, never null, so the panel always has something to
 * show.
 */
fun GeminiUserSessionState.toNotReadyState(): AiRightPanelState.NotReady =
  when (this) {
    is GeminiUserSessionState.Incomplete ->
      when (reason) {
        is GeminiUserSessionState.IncompleteReason.Unauthorized -> AiRightPanelState.SignedOut
        is GeminiUserSessionState.IncompleteReason.OnboardingIncomplete ->
          AiRightPanelState.OnboardingRequired
      }
    is GeminiUserSessionState.Resolving -> AiRightPanelState.Loading
    // Complete is not expected here; treated as still loading.
    is GeminiUserSessionState.Complete -> AiRightPanelState.Loading
  }
