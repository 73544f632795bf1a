package com.google.studiobot.agentsdk.tools

/** A way to sign in to an agent that the user can pick. */
data class AuthMethodOption(val methodId: String, val name: String, val description: String? = null)

/** A note shown with a sign-in method, with a link to read more. */
data class AuthMethodNotice(val message: String, val linkUrl: String? = null)
