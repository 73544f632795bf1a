/*
 * Renders an agent's avatar, either alone or inside a hover tooltip. The tooltip variant delegates
 * to the plain one and passes its display name as the content description.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.android.studio.ml.bot.ui.compose.components.AgentAvatar
import com.google.studiobot.agentsdk.agents.AgentIcon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

@Composable
fun AgentIcon(
  icon: AgentIcon?,
  contentDescription: String?,
  modifier: Modifier = Modifier
) {
  // A null icon gives a null URL and monochromatic rendering by default.
  AgentAvatar(
    url = icon?.url,
    modifier = modifier,
    isMonochromatic = icon?.isMonochromatic ?: true,
    contentDescription = contentDescription,
    true,
  )
}

@Composable
fun AgentIconWithTooltip(
  icon: AgentIcon?,
  displayName: String?,
  modifier: Modifier = Modifier,
  tooltipText: String? = null
) {
  Tooltip(
    tooltip = {
      Text(tooltipText ?: displayName ?: "Agent")
    }
  ) {
    AgentIcon(
      icon = icon,
      contentDescription = displayName,
      modifier = modifier
    )
  }
}
