// Stand-in for the logout response of newer ACP SDKs (com.agentclientprotocol.model.LogoutResponse),
// which the served acp-jvm 0.13.1 lacks: that protocol version has no logout method.
package com.agentclientprotocol.model

import kotlinx.serialization.json.JsonElement

data class LogoutResponse(val _meta: JsonElement? = null)
