/*
 * Lists the validation choices offered for an import, each with a display name and description
 * that the agent display getters return unchanged.
 */
package com.android.studio.ml.npa.entry

/** How the import agent checks that the ported app works. */
enum class ValidationStrategy(val uiName: String, val uiDescription: String) {
  JOURNEYS("Journeys", "The agent writes user journeys of the original app and runs them on a device to check the port."),
  MANUAL("Manual", "You check the ported app yourself; the agent builds it and leaves testing to you.");

  fun getAgentDisplayName(): String = uiName

  fun getAgentDisplayDescription(): String = uiDescription
}
