/*
 * Holds the signed-in user's tier as a StateFlow that starts in Loading and moves to Ready once
 * update is called with the backend's answer. Readers get only the read-only view, and update is
 * the single writer.
 */
package com.google.tools.intellij.aiplugin.tier

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The signed-in user's tier and release channel, once the backend told them. */
@Service(Service.Level.APP)
class UserTierService {
  sealed interface State {
    data object Loading : State

    data class Ready(val currentUserTier: UserTier, val releaseChannel: ReleaseChannel?) : State
  }

  data class UserTier(val id: String, val name: String)

  /** A release channel: [type] is such as "STABLE" or "EXPERIMENTAL". */
  data class ReleaseChannel(val name: String, val type: String)

  private val _currentState = MutableStateFlow<State>(State.Loading)
  val currentState: StateFlow<State> = _currentState.asStateFlow()

  /**
   * Replaces the state outright. Setting a value equal to the current one does not notify
   * collectors again, because StateFlow skips equal values and these states are data types.
   */
  fun update(state: State) {
    _currentState.value = state
  }

  companion object {
    fun getInstance(): UserTierService = service()
  }
}
