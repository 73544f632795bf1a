package com.android.studio.ml.bot.ui.compose.timeline

import com.google.aiplugin.agents.tools.plan.Plan

/** State for the cancellable query status bar. */
sealed interface CancellableQueryState {

  /**
   * Idle has no cancel callback, so the bar has nothing to invoke while in this state.
   */
  sealed interface Idle : CancellableQueryState {
    /** Idle without plan info. */
    object WithoutPlan : Idle

    /** Idle with plan info. */
    data class WithPlan(val plan: Plan) : Idle
  }

  /**
   * Every running variant must carry a message and a cancel callback.
   */
  sealed interface Running : CancellableQueryState {
    val modelMessage: String
    val onCancel: () -> Unit

    /** Running without plan info. */
    data class WithoutPlan(override val modelMessage: String, override val onCancel: () -> Unit) :
      Running

    /** Running with plan info. */
    data class WithPlan(
      override val modelMessage: String,
      override val onCancel: () -> Unit,
      val plan: Plan,
    ) : Running
  }

  /**
   * Stopping holds only a message and no callback, so cancelling cannot be triggered twice.
   */
  data class Stopping(val message: String) : CancellableQueryState
}
