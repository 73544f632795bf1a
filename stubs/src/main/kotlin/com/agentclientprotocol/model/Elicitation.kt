// Stand-in for the elicitation types of newer ACP SDKs (an agent asks the client to open a URL or
// fill in a form, com.agentclientprotocol.model.*Elicitation*), which the served acp-jvm 0.13.1
// lacks: its client routes no elicitation requests, so only the types the plug-in names are here.
package com.agentclientprotocol.model

/** How the agent wants its question answered: by the user visiting [Url.url]. */
sealed class ElicitationMode {
  data class Url(val url: String) : ElicitationMode()
}

data class CreateElicitationRequest(val mode: ElicitationMode, val message: String? = null)

sealed class ElicitationAction {
  class Accept : ElicitationAction()

  data object Cancel : ElicitationAction()
}

data class CreateElicitationResponse(val action: ElicitationAction)

/** The agent tells that the elicitation [elicitationId] is done. */
data class CompleteElicitationNotification(val elicitationId: String? = null)
