/*
 * Renders the content of the ACP picker trigger button. While loading it shows a 16dp spinner.
 * Otherwise it shows the label's icon at the same size, with the tooltip text.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.android.studio.ml.bot.ui.compose.components.KnownIcon
import com.google.studiobot.ui.AcpPickerLabel

import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.IconButtonState

private class AcpPickerTriggerButtonContent(
  private val isLoading: Boolean,
  private val label: AcpPickerLabel,
  private val tooltip: String,
) {
  @Composable
  fun BoxScope.invoke(it: IconButtonState) {
    // The early return means a loading button shows only the spinner, never the icon; the test tag
    // lets UI tests find the indicator.
    if (isLoading) {
      CircularProgressIndicator(
        modifier =
          Modifier.size(16.dp)
            .testTag(
              "trajectory.timeline.content.userInputArea.queryBox.acpConfigPickerLoadingIndicator"
            )
      )
      return
    }
    // Once loading is over, label must be AcpPickerLabel.Icon holding a KnownIcon, or the casts
    // throw ClassCastException.
    val loadedLabel = label as AcpPickerLabel.Icon
    KnownIcon(
      icon = loadedLabel.icon as KnownIcon,
      modifier = Modifier.size(16.dp),
      tooltip = tooltip,
    )
  }
}
