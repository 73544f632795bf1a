/*
 * Draws the journey editor's toolbar: a row with run buttons at the start, a lingering tooltip at
 * the end, and a horizontal divider. Each button appears only when its feature flag is on. It
 * reads its running state from the view model and sends clicks to the listener. The two run paths
 * lock each other out: while one is busy, its button becomes a spinner and the other button is
 * disabled.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.view.JourneysEditorViewListener
import com.android.tools.adtui.compose.LingeringTooltip
import com.android.tools.idea.flags.StudioFlags
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

@Composable
fun JourneyEditorToolbar(
    modifier: Modifier = Modifier,
    model: JourneysEditorViewModel,
    listener: JourneysEditorViewListener,
) {
    // Reading these through property delegation makes the toolbar recompose when a run starts,
    // finishes or leaves cooldown.
    val isRunning by model.isRunning
    val isAgentRunning by model.isAgentRunning
    val isAgentRunInCooldown by model.isAgentRunInCooldown
    // SpaceBetween pushes the button group to the start and the lingering tooltip to the far end.
    Row(
        modifier =
            modifier
                .background(Color.Transparent)
                .padding(horizontal = 7.dp)
                .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(0.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (StudioFlags.JOURNEYS_AGENT_EXECUTION.get()) {
                Tooltip(tooltip = { Text(model.agentRunButtonTooltipText.value) }) {
                    // Cooldown counts as busy, so the spinner stays after an agent run ends until
                    // cooldown clears and the button cannot be clicked in that window.
                    if (isAgentRunning || isAgentRunInCooldown) {
                        Box(modifier = Modifier.padding(4.dp), contentAlignment = Alignment.TopStart) {
                            CircularProgressIndicator(Modifier.size(16.dp))
                        }
                    } else {
                        // A test-suite run also disables this button: if the model allows it but
                        // isRunning is true, enabled is false and the icon is given false.
                        val enabled = model.isAgentRunButtonEnabled.value && !isRunning
                        IconButton(
                            onClick = { listener.runOnDeviceWithAgent() },
                            enabled = enabled,
                        ) { journeyEditorToolbarAgentIcon(enabled) }
                    }
                }
            }
            if (StudioFlags.JOURNEYS_TEST_SUITE_EXECUTION.get()) {
                Tooltip(tooltip = { Text(model.runButtonTooltipText.value) }) {
                    if (isRunning) {
                        Box(modifier = Modifier.padding(4.dp), contentAlignment = Alignment.TopStart) {
                            CircularProgressIndicator(Modifier.size(16.dp))
                        }
                    } else {
                        // This mirrors the agent rule: an active or cooling-down agent run
                        // disables the test-suite button even when the model allows it.
                        val enabled = model.isRunButtonEnabled.value && !isAgentRunning && !isAgentRunInCooldown
                        IconButton(onClick = { listener.runOnDevice() }, enabled = enabled) {
                            journeyEditorToolbarRunIcon(enabled)
                        }
                    }
                }
            }
        }
        // The tooltip's content slot is invoked as given, with no wrapper.
        LingeringTooltip(text = journeyEditorToolbarLingeringText()) { content ->
            content.invoke()
        }
    }
    // The divider is emitted after the Row as its sibling, so where it lands depends on the
    // caller's layout.
    Divider(orientation = Orientation.Horizontal, color = JewelTheme.globalColors.borders.normal)
}
