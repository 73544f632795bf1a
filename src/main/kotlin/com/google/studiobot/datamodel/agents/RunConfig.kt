package com.google.studiobot.datamodel.agents

/** How a conversation's agent runs; set with the model and generation config when a conversation is configured. */
class RunConfig
