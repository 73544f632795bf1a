/*
 * Builds a Compose panel that lists the upgrades a DependencyUpdater offers. It collects the
 * updater's state and isEnabled flows, and shows a spinner until the state is OfferedUpgrades.
 * Each checkbox reports to the matching updater callback. The updater's new state then recomposes
 * the list. When isEnabled is false, every checkbox and its text are greyed out.
 */
package com.android.studio.ml.bot.ui.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposePanel
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdater
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState
import com.android.studio.ml.bot.agents.tools.dependency.LibraryUpgrade
import com.intellij.ide.BrowserUtil
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Checkbox
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.GroupHeader
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

/** The choices of [updater]: a row per upgrade group to select, with its included upgrades, and the indirect upgrades they bring. */
fun DependencyUpdateComposePanel(updater: DependencyUpdater): ComposePanel = StudioBotComposePanel { DependencyUpdates(updater) }

@Composable
private fun DependencyUpdates(updater: DependencyUpdater) {
  // Collected as Compose state, so every new value recomposes the list.
  val state by updater.state.collectAsState()
  val enabled by updater.isEnabled.collectAsState()
  // Any other state shows only the progress indicator.
  val offered = state as? DependencyUpdaterState.OfferedUpgrades
  if (offered == null) {
    CircularProgressIndicator(Modifier.padding(16.dp))
    return
  }
  VerticallyScrollableContainer(Modifier.fillMaxSize().padding(12.dp)) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // With no upgrades the message replaces "Select all", which is checked only when every group
      // is selected.
      if (offered.upgrades.isEmpty()) Text("All dependencies are up to date")
      else CheckRow("Select all", offered.upgrades.all { it.isSelected }, enabled, updater::onSelectAll)
      offered.upgrades.forEach { group ->
        CheckRow(upgradeText(group) + if (group.isPlatform) " (BOM)" else "", group.isSelected, enabled, { updater.onLibraryGroupSelected(group, it) }, group)
        // Included upgrades are indented 48dp and have no checkbox; they follow their group's
        // choice.
        group.includedUpgrades.forEach { UpgradeRow(it, Modifier.padding(start = 48.dp)) }
      }
      if (offered.indirectUpgrades.isNotEmpty()) {
        GroupHeader("Indirect dependencies", Modifier.padding(top = 8.dp))
        // Indirect upgrades are read-only and indented 24dp.
        offered.indirectUpgrades.forEach { UpgradeRow(it, Modifier.padding(start = 24.dp)) }
      }
      // Shown only when the updater reports that migration is possible.
      if (offered.canMigrateToCatalog) {
        CheckRow("Migrate dependencies to a version catalog", offered.migrateToCatalogSelected, enabled, updater::onMigrateToCatalogsSelected)
      }
    }
  }
}

/**
 * An empty from-version reads "none"; for example, artifact a:b moving from "" to 2.0 reads "a:b:
 * none → 2.0".
 */
private fun upgradeText(upgrade: LibraryUpgrade) = "${upgrade.artifact}: ${upgrade.fromVersion.ifEmpty { "none" }} → ${upgrade.toVersion}"

@Composable
private fun CheckRow(text: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit, upgrade: LibraryUpgrade? = null) {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // onChange receives the new checked value.
    Checkbox(checked, onChange, enabled = enabled)
    Text(text, color = if (enabled) JewelTheme.globalColors.text.normal else JewelTheme.globalColors.text.disabled)
    // The link appears only for an upgrade that has a release-notes URL, and opens it in the
    // browser.
    upgrade?.releaseNotesUrl?.let { url -> Link("Release notes", { BrowserUtil.browse(url.toString()) }) }
  }
}

@Composable
private fun UpgradeRow(upgrade: LibraryUpgrade, modifier: Modifier) {
  Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(upgradeText(upgrade), color = JewelTheme.globalColors.text.info)
    // Opens the release notes in the browser, but only when the upgrade has a URL.
    upgrade.releaseNotesUrl?.let { url -> Link("Release notes", { BrowserUtil.browse(url.toString()) }) }
  }
}
