package com.google.studiobot.agentsdk.conversations

/** Names a request to the user: the tool call step that waits for it, in its trajectory. */
data class UserRequestKey(val trajectoryId: String, val stepId: String)
