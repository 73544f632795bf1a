/*
 * Drives a version-catalog upgrade from an IDE action. Update shows the action only when the
 * project has the catalog file. ActionPerformed then, on an IO coroutine, parses the catalog,
 * collects upgrade candidates into an UpgradedLibraryManager, lets the user choose in a dialog on
 * the EDT, rewrites the chosen versions in the text and hands the result to a new agent
 * conversation. findUpgrades and writeVersions share CatalogVersion objects: the first records
 * each version's TOML key and position, and the second edits the text at those positions. The
 * order matters, because the positions refer to the exact text that was parsed.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.ide.common.gradle.Version
import com.android.ide.common.repository.GoogleMavenRepository
import com.android.studio.ml.util.getCoroutineScope
import com.android.tools.lint.client.api.LintClient
import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.data.forPsiElement
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.FakePsiElement
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tomlj.Toml
import org.tomlj.TomlParseResult
import org.tomlj.TomlPosition
import org.tomlj.TomlTable

/**
 * Update Dependencies: looks up newer versions of the libraries and plugins of the version catalog
 * (`gradle/libs.versions.toml`) in the Maven repository, offers them in [DependencyUpdateDialog], writes the chosen ones
 * into the catalog and starts the upgrade agent ([AutonomousUpgradeAgentV2]) in a new conversation to adapt the project.
 */
open class UpdateDependenciesAction : AnAction(), DumbAware {
  /**
   * Update checks the catalog file on disk, which this background update thread allows.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /** Whether the action is offered where the context's file is of [language] (null: none, or of no known language). */
  open fun isAvailableInContext(language: MimeType?): Boolean = true

  override fun update(e: AnActionEvent) {
    val project = e.project
    // With no file in context the language is null, and isAvailableInContext decides whether that
    // still counts.
    val language = e.getData(CommonDataKeys.PSI_FILE)?.let { MimeType.forPsiElement(it) }
    e.presentation.isEnabledAndVisible = project != null && catalogFile(project).isFile && isAvailableInContext(language)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val catalog = catalogFile(project)
    // Reading, parsing and the repository lookups run on Dispatchers.IO in the project's scope;
    // only the dialog switches to the EDT.
    getCoroutineScope(project).launch(Dispatchers.IO) {
      val text = catalog.readText()
      val manager = UpgradedLibraryManager(LintClient(), GoogleMavenRepository())
      // findUpgrades fills the manager and returns each upgrade paired with its catalog place. The
      // manager then resolves transitive dependencies from the same catalog text.
      val upgrades = findUpgrades(manager, Toml.parse(text))
      manager.resolveTransitiveDependencies(listOf(catalog to text))
      // When show returns false, the action ends and the catalog is never written.
      if (!withContext(Dispatchers.EDT) { DependencyUpdateDialog.show(project, manager) }) return@launch
      // The dialog's choice is read back from the included flag of each library's group.
      val chosen = upgrades.filter { (library, _) -> library.libraryGroup.included }
      // The edits apply to the text read at the start, since the recorded positions were taken
      // from it.
      val updated = writeVersions(text, chosen)
      // The true flag refreshes the VFS so that it finds the catalog file. With no virtual file,
      // nothing is saved and no agent is started.
      val file = VfsUtil.findFileByIoFile(catalog, true) ?: return@launch
      // Saving through the VFS needs a write action. computeAndWait blocks this IO coroutine until
      // the save has run.
      WriteAction.computeAndWait<Unit, IOException> { VfsUtil.saveText(file, updated) }
      // Lists only directly included libraries (includeIndirect = false), one per line, each with
      // its from and to versions.
      val query =
        "I updated these dependencies in gradle/libs.versions.toml:\n" +
          manager.getIncludedLibraries(includeIndirect = false).joinToString("\n") { "- $it: ${it.fromVersion} -> ${it.toVersion}" } +
          "\n\nAdapt the project to them."
      // The query opens a new conversation configured for the upgrade agent rather than joining
      // the current one.
      ChatInteractionService.getInstance(project)
        .submitQueryInToolWindow(query, target = ConversationTarget.NewConversation(agentConfiguration = AutonomousUpgradeAgentV2.createConfiguration()))
    }
  }

  /**
   * The path is taken relative to the project's base path; a null basePath becomes the empty
   * string.
   */
  private fun catalogFile(project: Project) = File(project.basePath.orEmpty(), "gradle/libs.versions.toml")

  /**
   * Adds to [manager] each library and plugin of the catalog of which the repository has a newer version, grouped by the
   * place of its version (libraries naming one `[versions]` entry are upgraded together); each with that place.
   */
  private fun findUpgrades(manager: UpgradedLibraryManager, toml: TomlParseResult): List<Pair<UpgradedLibrary, CatalogVersion>> {
    // A separate repository instance from the manager's; it is only asked for an artifact's known
    // versions.
    val repository = GoogleMavenRepository()
    // One CatalogVersion per TOML key. Every entry that refers to the same [versions] key
    // therefore gets the same object, and writeVersions later groups by it.
    val places = mutableMapOf<List<String>, CatalogVersion>()
    val upgrades = mutableListOf<Pair<UpgradedLibrary, CatalogVersion>>()

    // A null version yields no place. The first version recorded for a key is kept, and later ones
    // for that key are ignored.
    fun place(key: List<String>, version: String?) = version?.let { places.getOrPut(key) { CatalogVersion(key, it) } }

    // An entry's version: its own, or the [versions] one that it refers to.
    fun versionOf(key: List<String>, entry: TomlTable): CatalogVersion? =
      entry.text("version.ref")?.let { ref: String -> place(listOf("versions", ref), toml.getTable("versions")?.text(listOf(ref))) }
        ?: place(key + "version", entry.text("version"))

    fun offer(group: String, name: String, place: CatalogVersion?) {
      if (place == null) return
      // Artifacts the repository knows no versions of are skipped.
      val newest = repository.findVersions(group, name).maxOrNull() ?: return
      // Compares the parsed catalog version with the newest known one: a place at 1.2.0 is offered
      // when 1.3.0 exists, and one already at 1.3.0 is not.
      if (newest <= Version.parse(place.version)) return
      // The place is passed to the manager as the element the upgrade group belongs to, and it is
      // also kept beside the library for writeVersions.
      upgrades += manager.addLibrary(place, "$group:$name", place.version, newest.toString()) to place
    }

    val libraries = toml.getTable("libraries")
    libraries?.keySet()?.forEach { alias ->
      val key = listOf("libraries", alias)
      val entry = libraries.get(listOf(alias)) as? TomlTable
      if (entry == null) {
        // The string form must split into exactly three parts. For example,
        // "androidx.core:core:1.9.0" gives group androidx.core, name core and version 1.9.0, while
        // a two-part string is skipped.
        val (group, name, version) = libraries.text(listOf(alias))?.split(':')?.takeIf { it.size == 3 } ?: return@forEach
        offer(group, name, place(key, version))
      } else {
        // A module = "group:name" value takes precedence over separate group and name keys; if
        // either part is missing, the alias is skipped.
        val module = entry.text("module")?.split(':')
        offer(module?.first() ?: entry.text("group") ?: return@forEach, module?.last() ?: entry.text("name") ?: return@forEach, versionOf(key, entry))
      }
    }
    val plugins = toml.getTable("plugins")
    plugins?.keySet()?.forEach { alias ->
      val key = listOf("plugins", alias)
      val entry = plugins.get(listOf(alias)) as? TomlTable
      // The id comes from the table's id key, or from the string form before its first ':'. For
      // example, "com.android.application:8.1.0" gives com.android.application.
      val id = entry?.text("id") ?: plugins.text(listOf(alias))?.substringBefore(':') ?: return@forEach
      // In the string form, the version is the part after the first ':'; without one there is no
      // place, and offer skips the plugin.
      val place = if (entry != null) versionOf(key, entry) else place(key, plugins.text(listOf(alias))?.split(':')?.getOrNull(1))
      // Plugins are looked up as their Gradle plugin marker artifact: group id, name
      // id.gradle.plugin.
      offer(id, "$id.gradle.plugin", place)
    }
    upgrades.forEach { (_, place) -> place.position = toml.inputPositionOf(place.key)?.let { at: TomlPosition -> at.line() - 1 to at.column() - 1 } }
    return upgrades
  }

  /** [text] with the version at each place of [chosen] replaced by the highest version chosen for that place. */
  private fun writeVersions(text: String, chosen: List<Pair<UpgradedLibrary, CatalogVersion>>): String {
    val lines = text.lines().toMutableList()
    // Groups the chosen upgrades by place, so a shared [versions] entry is written once with the
    // highest target: targets 1.2.0 and 1.3.0 write 1.3.0.
    chosen.groupBy({ it.second }, { Version.parse(it.first.toVersion) }).forEach { (place, versions) ->
      val (line, column) = place.position ?: return@forEach
      // Searches from the key's column for the old version directly after a quote or ':' and
      // directly before a quote. This matches both = "1.0" and "g:a:1.0"; with no match on that
      // line, the place stays unchanged.
      val version = Regex("(?<=[\"':])${Regex.escape(place.version)}(?=[\"'])").find(lines[line], column) ?: return@forEach
      // Only the first match at or after the column is replaced.
      lines[line] = lines[line].replaceRange(version.range, versions.max().toString())
    }
    return lines.joinToString("\n")
  }

  /** The string at [key], null for none or a value of another type. */
  private fun TomlTable.text(key: String): String? = get(key) as? String

  /**
   * Each list element is one literal key, so an alias containing dots is not split.
   */
  private fun TomlTable.text(key: List<String>): String? = get(key) as? String

  /** The catalog entry at [key] holding [version], as the element that its upgrade group belongs to; at the (zero-based) line and column [position] of [key]. */
  private class CatalogVersion(val key: List<String>, val version: String) : FakePsiElement() {
    /**
     * Set by findUpgrades only after all upgrades are collected; it stays null when tomlj reports
     * no position for the key.
     */
    var position: Pair<Int, Int>? = null

    /**
     * This element belongs to no PSI tree, so it has no parent.
     */
    override fun getParent(): PsiElement? = null
  }
}
