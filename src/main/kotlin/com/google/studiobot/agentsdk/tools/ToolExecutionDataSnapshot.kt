package com.google.studiobot.agentsdk.tools

/** Data a tool recorded while it ran, handed on with the finished call. */
class ToolExecutionDataSnapshot
