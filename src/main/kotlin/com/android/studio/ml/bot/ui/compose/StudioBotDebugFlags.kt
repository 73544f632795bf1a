/*
 * An application service holding the chat UI's debug switches as state flows that the UI observes
 * and that can be flipped while it runs. getInstance fetches the single instance from the
 * application.
 */
package com.android.studio.ml.bot.ui.compose

import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.application.ApplicationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Debug switches of the chat UI that can change while it is shown. */
class StudioBotDebugFlags {
  /** Starts on when the timeline runs in debug mode. */
  val toolCallDebugInfo = MutableStateFlow(StudioBotFlags.getInstance().isTimelineInDebugMode())

  /** Whether tool calls show their debug details, followed for as long as [scope] lives. */
  fun showToolCallDebugInfo(scope: CoroutineScope): StateFlow<Boolean> = toolCallDebugInfo.asStateFlow()

  companion object {
    // Lets Java callers use StudioBotDebugFlags.getInstance() directly.
    @JvmStatic
    fun getInstance(): StudioBotDebugFlags = ApplicationManager.getApplication().getService(StudioBotDebugFlags::class.java)
  }
}
