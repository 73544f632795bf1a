/*
 * Draws the card of each agent tool call in the trajectory. CustomToolUi picks a card by the kind
 * of state. Every card is built on Card, which frames SimpleToolCallUi with an icon and title, an
 * optional slot beside the title for links, and an indented column of details. Clicks go to the
 * kind's presenter, not to the state. The shell command card keeps its own copy of the terminal
 * screen and polls it every 200 ms while the command runs, then reads it once more when it stops.
 */
package com.google.studiobot.ui.trajectory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ui.compose.KeyedIcon
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.android.studio.ml.bot.ui.compose.timeline.messages.SimpleToolCallUi
import com.google.studiobot.ui.CustomToolUiState
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.api.ReadFileOutlineToolPayloadPresenter
import com.google.studiobot.ui.api.ReadFileToolPayloadPresenter
import com.google.studiobot.ui.api.RunShellCommandToolPayloadPresenter
import com.google.studiobot.ui.api.SearchResultsToolPayloadPresenter
import com.google.studiobot.ui.api.ToolPayloadPresenter
import kotlinx.coroutines.delay
import com.intellij.ide.BrowserUtil
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** A tool call's card as its presenter's [state] describes it; the card's links act through [presenter]. */
@Composable
internal fun CustomToolUi(state: CustomToolUiState, presenter: ToolPayloadPresenter, modifier: Modifier = Modifier) {
  // Each presenter is narrowed with as? to the interface its card needs. A presenter of another
  // type becomes null, so the card still draws but its links and cancel do nothing.
  when (state) {
    is CustomToolUiState.RunShellCommand -> RunShellCommandCard(state, presenter as? RunShellCommandToolPayloadPresenter, modifier)
    is CustomToolUiState.InteractShell -> InteractShellCard(state, modifier)
    is CustomToolUiState.ReadFile -> ReadFileCard(state, presenter as? ReadFileToolPayloadPresenter, modifier)
    is CustomToolUiState.ReadFileOutline -> ReadFileOutlineCard(state, presenter as? ReadFileOutlineToolPayloadPresenter, modifier)
    is CustomToolUiState.SearchResults -> SearchResultsCard(state, presenter as? SearchResultsToolPayloadPresenter, modifier)
    is CustomToolUiState.AnalyzeFile -> Card(KeyedIcon(AllIconsKeys.General.InspectionsOK), state.title, state.isError, modifier) { InfoText(state.fileName) }
    is CustomToolUiState.ReadUrl -> ReadUrlCard(state, modifier)
  }
}

/**
 * An error always replaces the given icon with the error icon, so a card without an icon of its
 * own still shows one when it fails. Details sit 24 dp in from the start, 4 dp apart.
 */
@Composable
private fun Card(
  icon: KeyedIcon?,
  title: String,
  isError: Boolean,
  modifier: Modifier,
  secondary: (@Composable RowScope.() -> Unit)? = null,
  content: @Composable () -> Unit,
) {
  SimpleToolCallUi(
    // The title takes the width the row's link and buttons leave, so a long one wraps instead of squeezing them.
    iconAndTitle = { collapsed -> ToolIconAndTitle(if (isError) KeyedIcon(AllIconsKeys.General.Error) else icon, title, collapsed, Modifier.weight(1f, fill = false)) },
    modifier = modifier,
    secondaryText = secondary,
  ) {
    Column(Modifier.padding(start = 24.dp, top = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
  }
}

@Composable
private fun RunShellCommandCard(state: CustomToolUiState.RunShellCommand, presenter: RunShellCommandToolPayloadPresenter?, modifier: Modifier) {
  // Counts as running while the status is not final, and also while the command goes on in the
  // background. A final status with isRunningInBackground set still keeps the polling and the
  // cancel link.
  val running = !state.executionStatus.isFinalState || state.isRunningInBackground
  // The terminal is written as the command prints; while it runs its screen is read again.
  var screen by remember(state.terminalState) { mutableStateOf(state.terminalState?.screen().orEmpty()) }
  // Keyed on the terminal and on running. When running turns false, the polling coroutine is
  // cancelled and the restarted effect skips the loop, so only the final read happens.
  LaunchedEffect(state.terminalState, running) {
    while (running && state.terminalState != null) {
      screen = state.terminalState.screen()
      delay(200)
    }
    // The last read, after the loop or at once when not running. With no terminal it is empty,
    // which lets the output fall back to the state's text.
    screen = state.terminalState?.screen().orEmpty()
  }
  // Terminal text wins when it has anything but trailing blanks. Example: screen lines "ok" and ""
  // give "ok". A screen of only blank lines gives empty, and the recorded output shows instead.
  val output = screen.joinToString("\n").trimEnd().ifEmpty { state.output.trimEnd() }
  // The error icon shows for an error, a logic error or a refused permission. Cancel shows only
  // while running and when the state has a cancel action, and clicking it calls the presenter's
  // cancel.
  Card(
    KeyedIcon(AllIconsKeys.Actions.Execute),
    state.displayText,
    state.isError || state.hasLogicError || state.isPermissionRefused,
    modifier,
    secondary = { if (state.cancelAction != null && running) Link(V2Bundle.message("sml.studiobot.v2.trajectory.action.cancel"), onClick = { presenter?.cancel() }) },
  ) {
    state.description?.takeIf { it.isNotBlank() }?.let { InfoText(it) }
    Text("$ ${state.command}", style = JewelTheme.editorTextStyle)
    InfoText(V2Bundle.message("sml.studiobot.v2.trajectory.toolCall.shell.directory", state.directory))
    if (output.isNotEmpty()) Text(output, style = JewelTheme.editorTextStyle)
    // The exit code line appears only once there is a code; a missing summary becomes empty text.
    state.exitCode?.let { InfoText(V2Bundle.message("sml.studiobot.v2.trajectory.toolCall.shell.exitCode", it, state.exitCodeSummary.orEmpty())) }
    state.permissionRationale?.let { InfoText(it) }
  }
}

@Composable
private fun InteractShellCard(state: CustomToolUiState.InteractShell, modifier: Modifier) {
  Card(KeyedIcon(AllIconsKeys.Actions.Execute), state.toolCardTitle, state.isError, modifier) {
    state.command?.let { Text("$ $it", style = JewelTheme.editorTextStyle) }
    state.input?.let { InfoText(V2Bundle.message("sml.studiobot.v2.trajectory.toolCall.shell.input", it)) }
    // The live screen, when present, is shown instead of the recorded output.
    val output = (state.screen ?: state.output).trimEnd()
    if (output.isNotEmpty()) Text(output, style = JewelTheme.editorTextStyle)
    // The session line needs a status. A missing session id or exit code becomes empty text, and
    // the status name is lowercased.
    state.sessionStatus?.let { InfoText(V2Bundle.message("sml.studiobot.v2.trajectory.toolCall.shell.session", state.sessionId.orEmpty(), it.name.lowercase(), state.exitCode.orEmpty())) }
    state.sessions.forEach { session ->
      InfoText("${session.sessionId}: ${session.command} (${session.status?.name?.lowercase().orEmpty()})", style = JewelTheme.editorTextStyle)
    }
  }
}

@Composable
private fun ReadFileCard(state: CustomToolUiState.ReadFile, presenter: ReadFileToolPayloadPresenter?, modifier: Modifier) {
  // The range suffix appears when either bound is set; a missing start reads as 1 and a missing
  // end as nothing. Example: start null and end 40 give " (1-40)"; start 10 and end null give "
  // (10-)".
  val lines = if (state.startLine != null || state.endLine != null) " (${state.startLine ?: 1}-${state.endLine ?: ""})" else ""
  Card(state.fileIcon, state.title, state.failed, modifier, secondary = {
    Link(state.displayName + lines, onClick = { presenter?.navigateToPath(state.startLine ?: 1) })
  }) {
    InfoText(state.absolutePath, style = JewelTheme.editorTextStyle)
  }
}

@Composable
private fun ReadFileOutlineCard(state: CustomToolUiState.ReadFileOutline, presenter: ReadFileOutlineToolPayloadPresenter?, modifier: Modifier) {
  Card(state.fileIcon, state.title, state.isError, modifier, secondary = {
    Link(state.displayFileName, onClick = { presenter?.navigateToPath(1) })
  }) {
    // Each item is indented 12 dp per level, so indent 2 gives 24 dp. An item with a line range
    // links to its first line; one without is plain text.
    state.items.forEach { item ->
      Row(Modifier.padding(start = (item.indent * 12).dp)) {
        val range = item.lineRange
        if (range != null) Link(item.signature, onClick = { presenter?.navigateToPath(range.first) }) else Text(item.signature)
      }
    }
    // items is one page that starts at itemOffset, and the note shows while items remain after it.
    // Example: offset 20, 10 items and total 50 pass 30 and 50 to the message.
    if (state.totalItems > state.itemOffset + state.items.size) {
      InfoText(V2Bundle.message("sml.studiobot.v2.trajectory.toolCall.outline.more", state.itemOffset + state.items.size, state.totalItems))
    }
  }
}

@Composable
private fun SearchResultsCard(state: CustomToolUiState.SearchResults, presenter: SearchResultsToolPayloadPresenter?, modifier: Modifier) {
  Card(KeyedIcon(state.icon), state.title, state.isError, modifier) {
    state.arguments.forEach { (name, value) -> InfoText("$name: $value") }
    state.results.forEach { result ->
      val line = if (result.line > 0) ":${result.line}" else ""
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Link(result.projectRelativeFilePath + line, onClick = { presenter?.openResult(result) })
        (result.preview ?: result.lineCount)?.let { InfoText(it, style = JewelTheme.editorTextStyle) }
      }
    }
  }
}

@Composable
private fun ReadUrlCard(state: CustomToolUiState.ReadUrl, modifier: Modifier) {
  Card(KeyedIcon(AllIconsKeys.Toolwindows.Documentation), state.title, state.isError, modifier, secondary = {
    // The link shares the row with the title, so a long URL wraps beside it instead of squeezing it.
    Link(state.url, onClick = { BrowserUtil.browse(state.url) }, Modifier.weight(1f, fill = false))
  }) {
    // The read result, when there is one, shows as selectable markdown whose links also open in
    // the browser.
    state.resultMarkdown?.let { Markdown(it.blocks, it.markdown, selectable = true, onUrlClick = BrowserUtil::browse) }
  }
}
