package com.google.studiobot.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.studiobot.ui.AskUserRequest
import com.google.studiobot.ui.AuthMethodRequest
import com.google.studiobot.ui.ElicitationRequest
import com.google.studiobot.ui.LayoutTags
import com.google.studiobot.ui.V2Bundle
import org.jetbrains.jewel.ui.component.Checkbox
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.RadioButtonRow
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextArea

/** The agent's question in place of the query box: its options to choose from, or an answer to type. */
@Composable
fun AskUserPanel(
  userRequest: AskUserRequest,
  onSubmit: (List<String>) -> Unit,
  modifier: Modifier = Modifier,
  isResponseHalted: Boolean,
  onStopGeneration: () -> Unit,
) {
  val chosen = remember(userRequest) { mutableStateListOf<String>() }
  val typed = rememberTextFieldState()
  PanelFrame(userRequest.question, modifier.testTag("trajectory.timeline.content.userInputArea.askUser")) {
    userRequest.options.forEach { option ->
      if (userRequest.allowMultiple) {
        Row { Checkbox(option in chosen, { if (it) chosen += option else chosen -= option }); Text(option, Modifier.padding(start = 6.dp)) }
      } else {
        RadioButtonRow(option, option in chosen, { chosen.clear(); chosen += option })
      }
    }
    TextArea(typed, Modifier.fillMaxWidth(), placeholder = { InfoText(V2Bundle.message("sml.studiobot.v2.trajectory.askUser.other")) })
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      OutlinedButton(onClick = onStopGeneration, enabled = !isResponseHalted) { Text(V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.stop")) }
      DefaultButton(onClick = { onSubmit(chosen.toList() + listOfNotNull(typed.text.toString().takeIf { it.isNotBlank() })) }, enabled = chosen.isNotEmpty() || typed.text.isNotBlank()) {
        Text(V2Bundle.message("sml.studiobot.v2.trajectory.askUser.submit"))
      }
    }
  }
}

/** A form the agent asks the user to fill in. */
@Composable
fun ElicitationFormPanel(
  userRequest: ElicitationRequest,
  onSubmit: (Map<String, String>) -> Unit,
  onDecline: () -> Unit,
  modifier: Modifier = Modifier,
  isResponseHalted: Boolean,
) {
  val values = remember(userRequest) { userRequest.fields.associateWith { TextFieldState() } }
  PanelFrame(userRequest.message, modifier) {
    values.forEach { (field, state) ->
      Text(field)
      TextArea(state, Modifier.fillMaxWidth())
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      OutlinedButton(onClick = onDecline, enabled = !isResponseHalted) { Text(V2Bundle.message("sml.studiobot.v2.trajectory.action.cancel")) }
      DefaultButton(onClick = { onSubmit(values.mapValues { it.value.text.toString() }) }) { Text(V2Bundle.message("sml.studiobot.v2.trajectory.askUser.submit")) }
    }
  }
}

/** The ways an agent offers to sign in; the user picks one. */
@Composable
fun AuthMethodSelectorPanel(
  userRequest: AuthMethodRequest,
  onMethodSelected: (String) -> Unit,
  onCancel: () -> Unit,
  modifier: Modifier = Modifier,
  isResponseHalted: Boolean,
) {
  val tags = LayoutTags.Timeline.Content.UserInputArea.AuthMethodSelector
  PanelFrame(V2Bundle.message("sml.studiobot.v2.trajectory.authMethod.title"), modifier.testTag(tags.root)) {
    userRequest.methods.forEach { (id, name) ->
      OutlinedButton(onClick = { onMethodSelected(id) }, modifier = Modifier.testTag(tags.methodOption(id))) { Text(name) }
    }
    OutlinedButton(onClick = onCancel, modifier = Modifier.testTag(tags.cancelButton)) { Text(V2Bundle.message("sml.studiobot.v2.trajectory.action.cancel")) }
  }
}

@Composable
internal fun PanelFrame(title: String, modifier: Modifier, content: @Composable () -> Unit) {
  Column(modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(title, fontWeight = FontWeight.Bold)
    content()
  }
}
