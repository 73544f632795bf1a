/*
 * Declares the callbacks that the journeys editor's view makes into its editor, with each edit
 * written to the file as it happens, and the default keys of the action list.
 */
package com.android.studio.ml.journeys.view

import androidx.compose.ui.input.key.Key

/** What the journeys editor's view asks of its editor: saving edits and starting runs. */
interface JourneysEditorViewListener {
  /** Writes a new journey into the empty file. */
  fun initializeJourney()

  fun editorHasFocus(hasFocus: Boolean)

  /**
   * The name and description callbacks carry the new text. The actions callback carries none, so
   * its implementer reads the actions from the view's state.
   */
  fun nameTextUpdatedWriteToFile(name: String)

  fun descriptionTextUpdatedWriteToFile(description: String)

  /** Writes the actions as the view now holds them (edited, added, moved or deleted). */
  fun actionsUpdatedWriteToFile()

  /** Runs the journey through the agent on the selected devices. */
  fun runOnDeviceWithAgent()

  /** Runs the journey as a device test. */
  fun runOnDevice()
}

/** The keys of the action list: one adds an action below the focused one, one deletes an empty action. */
data class SimpleKeyMap(val addActionBelow: Key = Key.Enter, val deleteEmptyAction: Key = Key.Backspace)
