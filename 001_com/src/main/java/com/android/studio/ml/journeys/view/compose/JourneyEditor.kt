/*
 * Renders the journey editor by choosing one view from the view model's sync error, empty file and
 * loading flags, and otherwise building the full editor column. The column stacks an optional help
 * banner, a name and description header, a toolbar and the action prompts, separated by dividers.
 * Text edits and the initialize button are forwarded to the listener, which writes them to the
 * file. Help banner dismissal goes to the model instead. Test tags on each part let UI tests find
 * the view that was chosen.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.journeys.JourneysBundle
import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.view.JourneysEditorViewListener
import com.android.studio.ml.journeys.view.SimpleKeyMap
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.DefaultWarningBanner
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.Text

@Composable
internal fun JourneyEditor(
  modifier: Modifier = Modifier,
  model: JourneysEditorViewModel,
  listener: JourneysEditorViewListener,
  simpleKeymap: SimpleKeyMap,
  journeyEditorStyling: JourneyEditorStyling,
) {
  // The logger is looked up by name each time this function recomposes.
  val logger = Logger.getInstance("JourneyEditor")

  // The four flags are read once here, so the debug log and the branch below use the same values.
  val isLoading = model.isLoading.value
  val syncErrorMessage = model.syncErrorMessage.value
  val isEmptyFile = model.isEmptyFile.value
  val showHelpBanner = model.showHelpBanner.value

  logger.debug {
    "isLoading=${isLoading}, " +
      "syncErrorMessage=${syncErrorMessage}, " +
      "isEmptyFile=${isEmptyFile}, " +
      "showHelpBanner=${showHelpBanner}"
  }

  // The checks run in a fixed order: a sync error wins over an empty file, which wins over
  // loading. For example, with isEmptyFile and isLoading both true, the empty file banner is shown
  // and not the spinner.
  if (syncErrorMessage != null) {
    DefaultWarningBanner(text = syncErrorMessage, modifier = Modifier.testTag("JourneyEditor.editor.warningBanner"))
  } else if (isEmptyFile) {
    EmptyFileBanner(
      onInitialize = { listener.initializeJourney() },
      modifier = Modifier.testTag("JourneyEditor.editor.emptyBanner"),
    )
  } else if (isLoading) {
    Loading(Modifier.testTag("JourneyEditor.editor.loadingSpinner"))
  } else {
    Column(
      modifier =
        modifier
          .fillMaxWidth()
          .background(journeyEditorStyling.backgroundColor)
          .onFocusChanged {
            // The focus handler sits on the outer column, so focus moving into any child, such as
            // the title field or a prompt, reports true, and leaving the whole editor reports
            // false.
            listener.editorHasFocus(it.hasFocus)
          },
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // The help banner sits above the header and is dismissed through the model, not the
      // listener.
      if (showHelpBanner) {
        HelpBanner(
          onDismiss = { model.dismissHelpBanner() },
        )
      }

      // -- Header: Journey name and description
      Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        // Each name change is logged with newlines escaped as \n, so a multi-line name stays on
        // one log line, and is then passed to the listener to be written to the file.
        JourneyTitle(
          modifier = Modifier.testTag("JourneyEditor.editor.title"),
          model = model,
          onNameChanged = { newName ->
            logger.debug { "Journey name updated: \"${newName.replace("\n", "\\n")}\"" }
            listener.nameTextUpdatedWriteToFile(newName)
          },
        )
        // The description follows the same path as the title, with its own listener callback.
        JourneyDescription(
          modifier = Modifier.testTag("JourneyEditor.editor.description"),
          model = model,
          onDescriptionChanged = { newDescription ->
            logger.debug { "Journey description updated: \"${newDescription.replace("\n", "\\n")}\"" }
            listener.descriptionTextUpdatedWriteToFile(newDescription)
          },
        )
      }
      Divider(
        orientation = Orientation.Horizontal,
        modifier = Modifier.fillMaxWidth(),
        color = journeyEditorStyling.toolbar.horizontalDividerColor,
        thickness = 1.dp,
      )

      // -- Toolbar
      JourneyEditorToolbar(
        modifier = Modifier.testTag("JourneyEditor.editor.toolbar"),
        model = model,
        listener = listener,
      )
      // This second divider keeps the toolbar apart from the prompts below it.
      Divider(
        orientation = Orientation.Horizontal,
        modifier = Modifier.fillMaxWidth(),
        color = journeyEditorStyling.toolbar.horizontalDividerColor,
        thickness = 1.dp,
      )
      // -- Action prompts, filling the remaining height
      JourneyActionPrompts(
        modifier = Modifier.background(journeyEditorStyling.backgroundColor).fillMaxHeight(),
        journeyEditorStyling = journeyEditorStyling,
        simpleKeymap = simpleKeymap,
        model = model,
        listener = listener,
      )
    }
  }
}

@Composable
private fun Loading(modifier: Modifier) {
  // The box fills all available space so the spinner is centred in the editor area and not at the
  // top.
  Box(modifier = modifier.fillMaxSize()) {
    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
  }
}

/**
 * Shown in place of the editor when the file is empty. The button runs onInitialize, which the
 * caller wires to listener.initializeJourney.
 */
@Composable
private fun EmptyFileBanner(onInitialize: () -> Unit, modifier: Modifier = Modifier) {
  Box(modifier = modifier.fillMaxSize()) {
    Column(
      modifier = Modifier.align(Alignment.Center).padding(16.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      // The title and button labels come from JourneysBundle message keys, not literal strings.
      Text(JourneysBundle.message("journeys.editor.empty.file.title"))
      DefaultButton(
        onClick = onInitialize,
        modifier = Modifier.testTag("JourneyEditor.editor.initializeButton"),
      ) {
        Text(JourneysBundle.message("journeys.editor.empty.file.initialize.button.text"))
      }
    }
  }
}
