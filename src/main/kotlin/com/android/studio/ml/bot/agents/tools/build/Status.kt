package com.android.studio.ml.bot.agents.tools.build

import kotlinx.serialization.Serializable

/** How a build run by an agent's tool stands. */
@Serializable
enum class Status { Waiting, Unknown, FinishedWithErrors, FinishedSuccessfully, Interrupted, Failed }
