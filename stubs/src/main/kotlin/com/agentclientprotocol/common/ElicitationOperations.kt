// Stand-in for the elicitation operations of newer ACP SDKs
// (com.agentclientprotocol.common.ElicitationOperations), which the served acp-jvm 0.13.1 lacks.
package com.agentclientprotocol.common

import com.agentclientprotocol.model.CompleteElicitationNotification
import com.agentclientprotocol.model.CreateElicitationRequest
import com.agentclientprotocol.model.CreateElicitationResponse

/** What a client does when an agent asks it to open a URL or fill in a form. */
interface ElicitationOperations {
  suspend fun createElicitation(request: CreateElicitationRequest): CreateElicitationResponse

  suspend fun completeElicitation(notification: CompleteElicitationNotification)
}
