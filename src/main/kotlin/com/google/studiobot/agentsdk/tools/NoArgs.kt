package com.google.studiobot.agentsdk.tools

import kotlinx.serialization.Serializable

/** The arguments of a tool that takes none. */
@Serializable
object NoArgs
