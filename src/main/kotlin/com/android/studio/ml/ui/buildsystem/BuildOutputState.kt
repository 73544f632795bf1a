/*
 * Defines what a build tool call's card reads, and the composable that draws it. The title follows
 * the status: the running text while the status is Waiting, the completed text otherwise. Below it
 * come a status line colored by outcome and a monospace block of console text.
 */
package com.android.studio.ml.ui.buildsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.agents.tools.build.Status
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Text

/** What a build's card shows: its title, status, the console's lines while it runs and a summary once it is done. */
interface BuildOutputState {
  val runningDisplayText: String
  val completedDisplayText: String
  val status: Status
  val statusMessage: String
  val consoleState: List<String>
  val persistedSummary: String
  /** Whether the payload was read back from a saved conversation, without its console. */
  val isRestored: Boolean

  val title: String
    get() = if (status == Status.Waiting) runningDisplayText else completedDisplayText
}

/** The lines of the console a build's card shows. */
private const val SHOWN_LINES = 20

/** The card of a build: title, status, and the console's last lines (or the saved summary). */
@Composable
fun BuildToolCall(state: BuildOutputState) {
  Column(Modifier.fillMaxWidth().testTag("buildToolCall").padding(8.dp)) {
    Text(state.title, fontWeight = FontWeight.Bold)
    // Green means success and Waiting keeps the default color. Every other status is red.
    Text("${state.statusMessage}: ${state.status}", color = if (state.status == Status.FinishedSuccessfully) Color(0xFF2E7D32) else if (state.status == Status.Waiting) Color.Unspecified else Color(0xFFC62828))
    val lines = if (state.isRestored || state.consoleState.isEmpty()) state.persistedSummary.lines() else state.consoleState.takeLast(SHOWN_LINES)
    Text(lines.joinToString("\n"), Modifier.fillMaxWidth().background(Color(0x14000000)).padding(4.dp), style = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace))
  }
}
