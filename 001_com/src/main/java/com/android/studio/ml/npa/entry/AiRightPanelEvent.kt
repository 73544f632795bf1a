/*
 * Defines the closed set of actions the AI right panel can emit, so an exhaustive when over
 * AiRightPanelEvent must handle each case; model picker events are wrapped instead of being
 * repeated here.
 */
package com.android.studio.ml.npa.entry

import com.google.studiobot.ui.ModelPickerEvent

/** Events raised by the AI right panel. */
sealed interface AiRightPanelEvent {
  data object SignIn : AiRightPanelEvent

  data object AttachImage : AiRightPanelEvent

  data class RemoveImage(val id: String) : AiRightPanelEvent

  data object CloseTip : AiRightPanelEvent

  data object PrivacyBannerDismissed : AiRightPanelEvent

  data class OpenUrl(val url: String) : AiRightPanelEvent

  data class ModelPicker(val event: ModelPickerEvent) : AiRightPanelEvent
}
