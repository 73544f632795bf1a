/*
 * Sets out the contract between the dependency-update UI and the object that holds its choices.
 * The UI reads state and isEnabled as flows, reports each selection through the on… callbacks, and
 * ends with onAcceptOrDecline.
 */
package com.android.studio.ml.bot.agents.tools.dependency

import kotlinx.coroutines.flow.StateFlow

/** What the user is offered to update, and the choices they make on it. */
interface DependencyUpdater {
  val state: StateFlow<DependencyUpdaterState>
  /** Whether the choices can be changed. */
  val isEnabled: StateFlow<Boolean>
  /** Whether the chosen updates may be applied with no further confirmation. */
  val canAutoApprove: Boolean

  fun onMigrateToCatalogsSelected(isSelectedState: Boolean)

  fun onLibraryGroupSelected(libraryGroup: LibraryUpgrade.GroupUpgrade, isSelected: Boolean)

  fun onSelectAll(isSelected: Boolean)

  fun onAcceptOrDecline(accepted: Boolean)
}

/**
 * Only two states: waiting while the lookup runs, or the offer together with the user's current
 * choices.
 */
sealed interface DependencyUpdaterState {
  /** The upgrades are still being looked up. */
  data object Initializing : DependencyUpdaterState

  /**
   * The upgrades to choose from, and the [indirectUpgrades] that the chosen ones bring along; [canMigrateToCatalog] tells
   * whether moving the dependencies to a version catalog is offered, [migrateToCatalogSelected] whether it is chosen.
   */
  data class OfferedUpgrades(
    val upgrades: List<LibraryUpgrade.GroupUpgrade>,
    val indirectUpgrades: List<LibraryUpgrade.IndividualUpgrade>,
    val canMigrateToCatalog: Boolean,
    val migrateToCatalogSelected: Boolean,
  ) : DependencyUpdaterState
}
