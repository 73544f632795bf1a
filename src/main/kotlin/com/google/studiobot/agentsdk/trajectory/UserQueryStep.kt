package com.google.studiobot.agentsdk.trajectory

/** The user's query in a conversation's trajectory. */
class UserQueryStep {
  /** What a query carries beside its text. */
  sealed interface UserQueryPayload {
    /** A span of the query's text that refers to something, such as a file. */
    data class Reference(val promptString: String, val textRangeStart: Int, val textRangeEnd: Int) : UserQueryPayload
  }
}
