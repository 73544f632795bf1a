/*
 * Layout and debugging helpers for the journeys editor's composables: a box that holds its space
 * whether or not its content is drawn, a holder that passes a text layout result around, and a
 * modifier that outlines elements only while the editor's logger has debug enabled.
 */
package com.android.studio.ml.journeys.view.composableutils

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import com.intellij.openapi.diagnostic.Logger

/** Shows [content] when [show]; either way [modifier] keeps its space, so the layout does not jump. */
@Composable
fun ShowOrHideComponentWithSpace(show: Boolean, modifier: Modifier, content: @Composable () -> Unit) {
  // The Box is composed either way, so the size its modifier sets still applies when content is
  // skipped.
  Box(modifier) { if (show) content() }
}

/** Gives access to the layout of a prompt's text, such as where its lines are. */
class TextLayoutResultProvider(val textLayoutResult: TextLayoutResult)

/** A thin red border that shows each element's bounds while debug logging of the journeys editor is on. */
fun Modifier.insetBorderForDebugging(): Modifier =
  if (Logger.getInstance("JourneyEditor").isDebugEnabled) border(1.dp, Color.Red) else this
