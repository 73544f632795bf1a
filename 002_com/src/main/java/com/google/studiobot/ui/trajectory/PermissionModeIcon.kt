/*
 * Draws a 16dp icon for the permission mode held in the UI state, using the key that icon returns
 * for that mode.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.PermissionModeUiState
import org.jetbrains.jewel.ui.component.Icon

@Composable
internal fun PermissionModeIcon(state: PermissionModeUiState) {
  val key = icon(state.currentMode)
  // The label is the same for every mode.
  val description = "Select Permission Mode"

  Icon(
    key = key,
    contentDescription = description,
    modifier = Modifier.size(16.dp),
  )
}
