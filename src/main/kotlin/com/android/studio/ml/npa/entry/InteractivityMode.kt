/*
 * Lists the interactivity choices offered for an import, each with a display name and description
 * that the agent display getters return unchanged.
 */
package com.android.studio.ml.npa.entry

/** How much the import agent asks the user while it ports a project. */
enum class InteractivityMode(val uiName: String, val uiDescription: String) {
  AUTONOMOUS("Autonomous", "The agent ports the whole project, asking only when it is blocked."),
  GUIDED("Guided", "The agent stops after each major step for your feedback.");

  fun getAgentDisplayName(): String = uiName

  fun getAgentDisplayDescription(): String = uiDescription
}
