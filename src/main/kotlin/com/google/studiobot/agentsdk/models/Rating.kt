package com.google.studiobot.agentsdk.models

/** The user's rating of an answer. */
enum class Rating { Upvoted, Downvoted, NotSet }
