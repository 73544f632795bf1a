/*
 * Records a slash command's reply as a trajectory step, graded from information to error.
 */
package com.google.studiobot.agentsdk.trajectory

/** How grave a command's answer is. */
enum class Severity {
  INFO,
  WARNING,
  ERROR,
}

/** A slash command's answer in the conversation: shown to the user, not sent to the model. */
class CommandAnswerStep(override val id: String, val text: String, val severity: Severity) : Step
