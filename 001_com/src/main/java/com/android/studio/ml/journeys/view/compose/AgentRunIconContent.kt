/*
 * Draws the agent-run button's Execute icon at 16dp inside a box, using a localized tooltip string
 * from the Journeys bundle as its content description.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.android.studio.ml.journeys.JourneysBundle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Content for rendering the Agent run icon button. */
@Composable
internal fun BoxScope.AgentRunIconContent(enabled: Boolean) {
  // When enabled, Color.Unspecified leaves the icon in its own colors; when disabled, it is tinted
  // gray to look inactive.
  Icon(
    modifier = Modifier.size(16.dp),
    key = AllIconsKeys.Actions.Execute,
    contentDescription =
      JourneysBundle.message("journeys.editor.toolbar.run.with.agent.button.tooltip.enabled"),
    tint = if (enabled) Color.Unspecified else Color.Gray,
  )
}
