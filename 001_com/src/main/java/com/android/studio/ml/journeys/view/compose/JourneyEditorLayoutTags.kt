/*
 * Builds dot-separated tag strings for the Journey Editor's layout elements, grouped by area, so
 * that the same constant can label an element and later find it. Each nested object declares its
 * own private base by adding a segment to its parent's base, and its tags append one more segment
 * to that.
 */
package com.android.studio.ml.journeys.view.compose

/** Global list of all tags for the Journey Editor. */
object JourneyEditorLayoutTags {
  private const val base = "JourneyEditor"

  object Editor {
    /**
     * This base hides the outer one inside Editor, so the outer base must be qualified by name;
     * for example, title becomes "JourneyEditor.editor.title".
     */
    private const val base = "${JourneyEditorLayoutTags.base}.editor"
    const val title = "$base.title"
    const val description = "$base.description"
    const val toolbar = "$base.toolbar"
    const val helpBanner = "$base.helpBanner"
    const val warningBanner = "$base.warningBanner"
    const val emptyBanner = "$base.emptyBanner"
    const val initializeButton = "$base.initializeButton"
    const val loadingSpinner = "$base.loadingSpinner"
    const val actions = "$base.actions"
    const val addNewButton = "$base.addNewButton"
  }

  object Action {
    private const val base = "${JourneyEditorLayoutTags.base}.action"
    const val root = "$base.root"
    const val dragAndDrop = "$base.dragAndDrop"
    const val bulletItem = "$base.bulletItem"
    const val testResult = "$base.testResult"
    /**
     * Builds on testResult rather than base, giving "JourneyEditor.action.testResult.spacer",
     * which nests the spacer under the test result tag.
     */
    const val testResultSpacer = "$testResult.spacer"
    const val textInput = "$base.textInput"

    object ContextMenu {
      /**
       * Names Action.base explicitly because an unqualified base here would mean this object's own
       * base; button resolves to "JourneyEditor.action.contextMenu.button".
       */
      private const val base = "${JourneyEditorLayoutTags.Action.base}.contextMenu"
      const val button = "$base.button"
      const val popUp = "$base.popUp"
    }
  }
}
