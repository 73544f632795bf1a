/*
 * Tool calls pick one of these six constants for display.
 */
package com.google.studiobot.datamodel.icons

/** The icon a tool call shows in the conversation. */
enum class ToolIconEnum {
  EXECUTE,
  IMAGE,
  PLAN,
  SCREENSHOT,
  SEARCH,
  UICHECK,
}
