/*
 * Describes the upgrades offered to the user: either a single-artifact upgrade, or a selectable
 * group that bundles several, with per-library details in groupState. Both kinds expose artifact,
 * the two versions and an optional release-notes link, so a list can show either alike.
 */
package com.android.studio.ml.bot.agents.tools.dependency

import java.net.URL

/** An upgrade of a project's library dependency, as offered to the user: [artifact] from [fromVersion] to [toVersion]. */
sealed interface LibraryUpgrade {
  val artifact: String
  val fromVersion: String
  val toVersion: String
  /** Where the release notes between the two versions are, if known. */
  val releaseNotesUrl: URL?

  /** One artifact's upgrade. */
  data class IndividualUpgrade(
    override val artifact: String,
    override val fromVersion: String,
    override val toVersion: String,
    override val releaseNotesUrl: URL?,
  ) : LibraryUpgrade

  /**
   * The upgrade of a group of artifacts that are upgraded together (one version entry, a BOM and its libraries, AGP and
   * Gradle), chosen as a whole: [artifact] stands for the group, [includedUpgrades] are the others. [isPlatform] tells a
   * BOM.
   */
  data class GroupUpgrade(
    override val artifact: String,
    override val fromVersion: String,
    override val toVersion: String,
    val isSelected: Boolean,
    val includedUpgrades: List<IndividualUpgrade>,
    override val releaseNotesUrl: URL?,
    val isPlatform: Boolean,
    val groupState: UpgradedLibraryGroupInfo,
  ) : LibraryUpgrade
}

/** The libraries of an upgrade group. */
data class UpgradedLibraryGroupInfo(val libraries: List<UpgradedLibraryInfo>)

/**
 * One library of a group with its two versions; isBom marks this library, while isPlatform on
 * GroupUpgrade marks the whole group.
 */
data class UpgradedLibraryInfo(val fromVersion: String, val toVersion: String, val artifact: String, val isBom: Boolean)
