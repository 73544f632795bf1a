/*
 * Shows the upgrades held by an UpgradedLibraryManager and writes the user's choices back into
 * that manager. Release-notes URLs are looked up once at construction. After that, every selection
 * callback changes the manager and calls updateState. updateState rebuilds an OfferedUpgrades
 * snapshot, publishes it through the state flow the Compose panel reads, and re-evaluates the OK
 * button. show returns whether the user confirmed.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.ide.common.gradle.Version
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdater
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState.OfferedUpgrades
import com.android.studio.ml.bot.agents.tools.dependency.LibraryUpgrade.GroupUpgrade
import com.android.studio.ml.bot.agents.tools.dependency.LibraryUpgrade.IndividualUpgrade
import com.android.studio.ml.bot.agents.tools.dependency.UpgradedLibraryGroupInfo
import com.android.studio.ml.bot.agents.tools.dependency.UpgradedLibraryInfo
import com.android.studio.ml.bot.ui.compose.DependencyUpdateComposePanel
import com.android.studio.ml.releasenotes.MavenLibrary
import com.android.studio.ml.releasenotes.ReleaseNotesExtractorImpl
import com.android.studio.ml.releasenotes.ReleaseNotesQuery
import com.android.studio.ml.releasenotes.fetchers.ReleaseNotesFetcherFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.util.ui.JBDimension
import java.net.URL
import javax.swing.JComponent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A dialog for managing dependency updates. This dialog implements the [DependencyUpdater]
 * interface so that callers can interact with it and receive updates on the user's
 * selections.
 *
 * @param project The current IntelliJ project.
 */
class DependencyUpdateDialog(
  project: Project,
  private val libraryManager: UpgradedLibraryManager,
  ) :
  DialogWrapper(project), DependencyUpdater {
  /**
   * Starts as Initializing, but the constructor replaces it with a computed snapshot before the
   * center panel is built.
   */
  private val _state = MutableStateFlow<DependencyUpdaterState>(DependencyUpdaterState.Initializing)
  override val state: StateFlow<DependencyUpdaterState> = _state.asStateFlow()
  private val _isEnabled = MutableStateFlow(true)
  override val isEnabled: StateFlow<Boolean> = _isEnabled.asStateFlow()

  override val canAutoApprove: Boolean = true

  /**
   * Keyed by artifact; a null value means no URL was found, and an unknown artifact also reads as
   * null.
   */
  private val releaseNotesUrls: MutableMap<String, URL?> = mutableMapOf()

  /**
   * Release notes are cached before updateState reads them. DialogWrapper's init(), which builds
   * the center panel, runs last so the panel sees a ready state.
   */
  init {
    title = "Update Dependencies"
    precomputeReleaseNotes()
    updateState()
    setOKButtonText("Start Update")
    init()
  }

  private fun precomputeReleaseNotes() {
    libraryManager.groups.forEach { group ->
      group.libraries.forEach { library ->
        releaseNotesUrls[library.artifact] = getReleaseNotesUrl(library)
      }
    }
  }

  /**
   * Example: with both groups deselected and catalog migration off, OK is disabled; ticking either
   * group or the migration option enables it.
   */
  private fun updateState() {
    val offeredState = findOfferedUpgrades(libraryManager)
    _state.value = offeredState
    val hasVisibleUpdates = offeredState.upgrades.any { it.isSelected == true }
    setOKActionEnabled(hasVisibleUpdates || offeredState.migrateToCatalogSelected)
  }

  override fun createCenterPanel(): JComponent {
    return DependencyUpdateComposePanel(this).apply {
      preferredSize = JBDimension(600, 500)
    }
  }

  override fun onMigrateToCatalogsSelected(isSelectedState: Boolean) {
    // Update the state in the libraryManager that determines whether to migrate to catalogs
    libraryManager.migrateToCatalog = isSelectedState
    updateState()
  }

  override fun onLibraryGroupSelected(
    libraryGroup: GroupUpgrade,
    isSelected: Boolean,
  ) {
    // Rebuilds the group's full artifact set the way findOfferedUpgrades split it into first() and
    // drop(1). Example: libraries a, b, c are offered as a with b and c included, giving {a, b,
    // c}, which matches that group.
    val artifactToSearchFor = buildSet{
      add(libraryGroup.artifact)
      libraryGroup.includedUpgrades.forEach { add(it.artifact) }
    }
    val matchedLibraryGroup = libraryManager.groups.firstOrNull {
        possibleGroup -> possibleGroup.libraries.map { it.artifact }.toSet() == artifactToSearchFor
    }
    // If no group matches, nothing changes but the state is still refreshed; if several match,
    // only the first is updated.
    matchedLibraryGroup?.let { it.included = isSelected }
    updateState()
  }

  override fun onSelectAll(isSelected: Boolean) {
    // Set included on all library groups
    libraryManager.groups.forEach { it.included = isSelected }
    updateState()
  }

  override fun onAcceptOrDecline(accepted: Boolean) {
  }

  /**
   * Each group needs at least one library: its first library represents the group and the rest
   * become included upgrades. Groups appear in their natural sort order.
   */
  private fun findOfferedUpgrades(manager: UpgradedLibraryManager): OfferedUpgrades {
    val offered = manager.groups.sorted().map { olderGroup: UpgradedLibraryGroup ->
      val latestRepresentative = olderGroup.libraries.first()
      GroupUpgrade(
          artifact = latestRepresentative.artifact,
          fromVersion = latestRepresentative.getFromVersion(),
          toVersion = latestRepresentative.getToVersion(),
          isSelected = olderGroup.included,
          includedUpgrades =
              olderGroup.libraries.drop(1).map { upgrade: UpgradedLibrary ->
                IndividualUpgrade(
                    upgrade.artifact,
                    upgrade.getFromVersion(),
                    upgrade.getToVersion(),
                    releaseNotesUrl = releaseNotesUrls[upgrade.artifact])
              },
          releaseNotesUrl = releaseNotesUrls[latestRepresentative.artifact],
          isPlatform = latestRepresentative.isBom,
          groupState = asUiGroup(olderGroup))
    }

    // Compute indirect dependencies
    val indirect =
      manager.getIndirectDependencies().keys.map { indirect: UpgradedLibrary ->
        IndividualUpgrade(
            indirect.artifact, indirect.getFromVersion(), indirect.getToVersion(), releaseNotesUrl = null)
      }

    // Indirect dependencies carry no release notes URL; the catalog flags are copied from the
    // manager.
    return OfferedUpgrades(offered, indirect, manager.canMigrateToCatalog, manager.migrateToCatalog)
  }

  /**
   * Returns null when no fetcher factory exists for the library; otherwise asks for a URL covering
   * the change from the parsed current version to the target.
   */
  private fun getReleaseNotesUrl(upgradedLibrary: UpgradedLibrary): URL? {
    val fromLibrary =
      MavenLibrary(
        upgradedLibrary.groupId(),
        upgradedLibrary.artifactId(),
        Version.parse(upgradedLibrary.getFromVersion()))
    val query = ReleaseNotesQuery(fromLibrary, upgradedLibrary.getToVersion())
    val fetcherFactory = ReleaseNotesFetcherFactory.create(fromLibrary) ?: return null
    return ReleaseNotesExtractorImpl(fetcherFactory).getReleaseNotesUrl(query)
  }

  companion object {
    /**
     * showAndGet shows the dialog modally and returns true only when it closes through the OK
     * action.
     */
    fun show(project: Project, libraryManager: UpgradedLibraryManager): Boolean {
      val dialog = DependencyUpdateDialog(project, libraryManager)
      return dialog.showAndGet()
    }
  }

  private fun asUiGroup(libraryGroupData: UpgradedLibraryGroup ) = UpgradedLibraryGroupInfo(
    libraries = libraryGroupData.libraries.map {
      library -> UpgradedLibraryInfo(library.getFromVersion(), library.getToVersion(), library.artifact, library.isBom)
    }
  )
}
