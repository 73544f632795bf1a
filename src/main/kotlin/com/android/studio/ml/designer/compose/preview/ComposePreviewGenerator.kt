/*
 * Defines the step that writes preview functions; subclasses choose how.
 */
package com.android.studio.ml.designer.compose.preview

import com.intellij.openapi.actionSystem.DataContext

/** Writes `@Preview` functions for [TargetComposable]s of the file of an action's data context. */
abstract class ComposePreviewGenerator {
  /**
   * GenerateComposePreviewBaseAction calls this only with a non-empty list.
   */
  internal abstract fun generatePreviews(dataContext: DataContext, composables: List<TargetComposable>)
}
