/*
 * Holds the picker's state and the events its screen sends. The dialog copies the state on each
 * event, and the table renders it.
 */
package com.android.studio.ml.onboarding.common.cloud

import com.google.cloud.tools.intellij.project.CloudProject

/** The project picker: the account's projects, the one staged, and whether it is loading or activating one. */
data class GcpProjectSelectionState(
  val projects: List<CloudProject> = emptyList(),
  val stagedSelection: CloudProject? = null,
  val isLoading: Boolean = false,
  val isActivating: Boolean = false,
  val error: String? = null,
)

/**
 * Handled by GcpProjectSelectionDialog.onEvent: select stages a project, confirm sets it up, and
 * refresh reloads the list.
 */
sealed interface GcpProjectSelectionEvent {
  data class OnProjectSelected(val project: CloudProject) : GcpProjectSelectionEvent

  data object OnProjectConfirmed : GcpProjectSelectionEvent

  data object OnRefreshClicked : GcpProjectSelectionEvent
}
