package com.android.studio.ml.bot.ui.compose.inlineedit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

// Shown while an inline edit is running: a progress indicator with a status text, followed by
// a button that opens the conversation in the chat window and a stop button.
@Composable
private fun ProgressPanel(controller: InlineEditController) {
  // The end padding of 8.dp adds to the following 8.dp spacer, giving a wider gap before the chat
  // button than between the buttons.
  Row(
    modifier = Modifier.padding(end = 8.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    CircularProgressIndicator(Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    Text(text = SmlBundle.message("sml.studiobot.timeline.plan.step.status.working"), style = JewelTheme.defaultTextStyle)
  }
  // The spinner row is closed here, so the chat and stop buttons are placed by the caller's
  // layout, not by this Row, and this spacer separates them from the row.
  Spacer(Modifier.width(8.dp))
  // The button content lambda is empty, so it renders with no label; onClick only delegates to the
  // controller.
  OutlinedButton(
    onClick = { controller.openConversationInChatWindow() },
    modifier = Modifier.height(24.dp),
  ) {}
  Spacer(Modifier.width(8.dp))
  StopButton(controller)
}

// Shown when the inline edit has changes: a button that opens the conversation in the chat
// window and a submit button.
@Composable
private fun HasChangesPanel(controller: InlineEditController, canSubmitQuery: () -> Boolean) {
  Row(
    modifier = Modifier.padding(end = 8.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Unlike ProgressPanel, both buttons sit inside this Row and share its vertical centering.
    OutlinedButton(
      onClick = { controller.openConversationInChatWindow() },
      modifier = Modifier.height(24.dp),
    ) {}
    Spacer(Modifier.width(8.dp))
    SubmitButton(controller, canSubmitQuery)
  }
}
