/*
 * Turns the tool-call debug-info flag into Compose State, so callers recompose when it changes.
 * The scope it passes is remembered and cancelled when this composable leaves composition.
 */
package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import com.android.studio.ml.bot.ui.compose.StudioBotDebugFlags

@Composable
fun showToolCallDebugInfoAsState(): State<Boolean> {
  val coroutineScope = rememberCoroutineScope()
  return StudioBotDebugFlags.getInstance()
    .showToolCallDebugInfo(coroutineScope).collectAsState()
}
