package com.google.studiobot.agentsdk.acp.v1

import com.google.studiobot.agentsdk.acp.AcpSessionAdapter
import com.google.studiobot.agentsdk.acp.BaseAcpSessionHandler
import com.google.studiobot.agentsdk.acp.dialect.AcpDialect
import com.google.studiobot.agentsdk.agents.AgentDescriptor
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.intellij.openapi.project.Project

/**
 * Handles ACP v1 sessions.
 */
class AcpV1SessionHandler(project : Project, dialect : AcpDialect, sessionAdapter : AcpSessionAdapter? = null, agentDescriptor : AgentDescriptor, eventDispatcher : (ConversationEvent) -> Unit) :
  BaseAcpSessionHandler(
    1,
    project = project,
    dialect = dialect,
    sessionAdapter = sessionAdapter,
    agentDescriptor = agentDescriptor,
    eventDispatcher = eventDispatcher,
  )
