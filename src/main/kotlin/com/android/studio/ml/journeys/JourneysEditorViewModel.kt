/*
 * Holds the Compose state of the journeys editor. load copies a parsed journey into text field and
 * list state, the view edits that state, and toJourney copies it back into a journey element for
 * saving. Button enablement and tooltips are derived from whether any action has non-blank text.
 * Per-action status and artifacts are set by the onTest callbacks, which address an action by its
 * index.
 */
package com.android.studio.ml.journeys

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.android.tools.idea.testartifacts.instrumented.testsuite.model.JourneyActionArtifacts
import kotlinx.coroutines.CoroutineScope

/** One action of the journey: its text, and the result and artifacts of its last run. */
class JourneyActionPrompt(text: String, val key: Long) {
  /**
   * The text field owns the action's text; saving reads it back as a string.
   */
  val textState = TextFieldState(text)
  val testStatus = mutableStateOf(TestStatus.NONE)
  val artifacts = mutableStateListOf<JourneyActionArtifacts>()
}

/** The state the journeys editor shows: the journey read from its file, and its runs. */
class JourneysEditorViewModel(val viewModelEdtScope: CoroutineScope) {
  val isLoading = mutableStateOf(true)
  val syncErrorMessage = mutableStateOf<String?>(null)
  val isEmptyFile = mutableStateOf(false)
  val showHelpBanner = mutableStateOf(true)
  val isRunning = mutableStateOf(false)
  val isAgentRunning = mutableStateOf(false)
  val isAgentRunInCooldown = mutableStateOf(false)
  val nameState = TextFieldState()
  val descriptionState = TextFieldState()
  val actionValueList = mutableStateListOf<JourneyActionPrompt>()
  /**
   * Counter for action keys. It only grows, so a key is never reused, even after the list is
   * rebuilt.
   */
  private var nextKey = 0L

  /**
   * Read inside derivedStateOf, so the button states recompute when any action's text or the list
   * changes. Text made only of whitespace counts as empty.
   */
  private val hasActions: Boolean get() = actionValueList.any { it.textState.text.isNotBlank() }

  val isAgentRunButtonEnabled: State<Boolean> = derivedStateOf { hasActions }
  val agentRunButtonTooltipText: State<String> = derivedStateOf {
    // The no-actions tooltip key is shared by both run buttons.
    JourneysBundle.message(if (hasActions) "journeys.editor.toolbar.run.with.agent.button.tooltip.enabled" else "journeys.editor.toolbar.run.button.tooltip.no.actions")
  }
  val isRunButtonEnabled: State<Boolean> = derivedStateOf { hasActions }
  val runButtonTooltipText: State<String> = derivedStateOf {
    JourneysBundle.message(if (hasActions) "journeys.editor.toolbar.run.button.tooltip.enabled" else "journeys.editor.toolbar.run.button.tooltip.no.actions")
  }

  fun dismissHelpBanner() {
    showHelpBanner.value = false
  }

  /**
   * The index must be valid in actionValueList; otherwise the list access throws.
   */
  fun onTestScheduled(actionIndex: Int) {
    actionValueList[actionIndex].testStatus.value = TestStatus.SCHEDULED
    // Scheduling a run drops the previous run's artifacts.
    actionValueList[actionIndex].artifacts.clear()
  }

  fun onTestStarted(actionIndex: Int) {
    actionValueList[actionIndex].testStatus.value = TestStatus.LOADING
  }

  fun onTestFinished(actionIndex: Int, status: TestStatus, artifacts: List<JourneyActionArtifacts>) {
    actionValueList[actionIndex].testStatus.value = status
    // Clears before adding, so the artifacts of an earlier run never mix with the new ones.
    actionValueList[actionIndex].artifacts.apply { clear() }.addAll(artifacts)
  }

  /** Shows the journey in [text]: an empty file asks to be initialized, text that is no journey shows an error. */
  fun load(text: String) {
    val journey = JourneyUtils.parse(text)
    // Blank text gives a null journey, but it sets the empty-file flag rather than a sync error.
    isEmptyFile.value = text.isBlank()
    syncErrorMessage.value = if (journey == null && text.isNotBlank()) JourneysBundle.message("journeys.editor.sync.error") else null
    if (journey != null) {
      // The text is set only when it differs, so reloading unchanged text does not reset the field
      // or move its cursor to the end.
      if (nameState.text.toString() != journey.name) nameState.setTextAndPlaceCursorAtEnd(journey.name)
      if (descriptionState.text.toString() != journey.description) descriptionState.setTextAndPlaceCursorAtEnd(journey.description)
      // The list is rebuilt only when some action text differs. A rebuild makes new prompts with
      // new keys and resets their status and artifacts.
      if (actionValueList.map { it.textState.text.toString() } != journey.actions) {
        actionValueList.clear()
        journey.actions.forEach { actionValueList += newAction(it) }
      }
    }
    // Loading ends after every load, whatever the text held.
    isLoading.value = false
  }

  fun newAction(text: String = ""): JourneyActionPrompt = JourneyActionPrompt(text, nextKey++)

  /** The journey as the editor now shows it. */
  fun toJourney(journey: JourneyDomElement): JourneyDomElement =
    journey.apply {
      // Changes the passed journey in place and returns that same instance.
      name = nameState.text.toString()
      description = descriptionState.text.toString()
      actions = actionValueList.map { it.textState.text.toString() }
    }
}
