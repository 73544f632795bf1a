package com.android.studio.ml.bot.agents

import com.intellij.openapi.components.Service
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The agents' settings: whether the tool calls of agents run without asking the user. */
@Service(Service.Level.APP)
class AgentSettingsService {
  private val autoApprove = MutableStateFlow(false)

  val isAutoApproveEnabled: StateFlow<Boolean> = autoApprove.asStateFlow()

  fun setAutoApproveEnabled(enabled: Boolean) {
    autoApprove.value = enabled
  }
}
