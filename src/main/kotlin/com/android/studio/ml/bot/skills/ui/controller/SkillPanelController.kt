/*
 * Keeps the Skills panel's UI state as a StateFlow and turns each panel event into a change to the
 * skills on disk, then rebuilds that state. Every event, and the first load started from init,
 * runs as a coroutine in the given scope under one mutex, so an event and the reload after it both
 * finish before the next event starts. handle does the event's action: it calls the SkillsManager
 * for file changes, and calls the injected callbacks for dialogs and the file chooser on the Swing
 * dispatcher. reload then reads the registry, groups instances by skill name into nodes, marks
 * catalog entries installed or not, and applies both search queries.
 */
package com.android.studio.ml.bot.skills.ui.controller

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.skills.SkillFetcherService
import com.android.studio.ml.bot.skills.catalog.SkillCatalogProvider
import com.android.studio.ml.bot.skills.ui.state.CatalogSkillNode
import com.android.studio.ml.bot.skills.ui.state.SkillFileNode
import com.android.studio.ml.bot.skills.ui.state.SkillManagementAction
import com.android.studio.ml.bot.skills.ui.state.SkillNode
import com.android.studio.ml.bot.skills.ui.state.SkillPanelEvent
import com.android.studio.ml.bot.skills.ui.state.SkillPanelUiState
import com.android.studio.ml.bot.skills.ui.state.SkillPanelViewMode
import com.android.studio.ml.bot.skills.ui.state.SkillScopeDropdownUiState
import com.android.studio.ml.bot.skills.ui.state.SkillScopeOptionUiState
import com.android.studio.ml.bot.skills.ui.state.SkillScopeType
import com.android.studio.ml.bot.skills.ui.state.SkillScopeUiState
import com.android.studio.ml.bot.skills.ui.state.UninstallSkillDialogUiState
import com.android.studio.ml.bot.skills.ui.state.UninstallSkillLocationOptionUiState
import com.android.studio.ml.bot.skills.ui.state.UploadSkillDialogUiState
import com.android.studio.ml.bot.skills.ui.state.UploadSkillScopeOptionUiState
import com.google.studiobot.agentsdk.skills.SkillRegistry
import com.google.studiobot.agentsdk.skills.SkillsSettings
import com.google.studiobot.controller.MarkdownProcessorService
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.ui.MarkdownUiState
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The Skills tab's state, from the [SkillRegistry]'s skills and the catalogs' ones, and its events,
 * carried out one after another through [SkillsManagerImpl]; a failure is shown as a notification.
 * The dialogs are shown on the UI thread, and the chooser asks for the skill folder (or SKILL.md) to upload.
 */
class SkillPanelController(
  private val project: Project,
  private val scope: CoroutineScope,
  private val showUploadDialog: (UploadSkillDialogUiState) -> SkillScopeType?,
  private val showUninstallDialog: (UninstallSkillDialogUiState) -> List<String>?,
  private val chooseSkillSource: () -> Path? = {
    FileChooser.chooseFile(FileChooserDescriptor(true, true, false, false, false, false), project, null)?.let { Paths.get(it.path) }
  },
  private val manager: SkillsManager = SkillsManagerImpl(project),
) {
  // Written only through update, which applies each change to the latest value, so changes made
  // from different coroutines are not lost.
  private val _uiState = MutableStateFlow(SkillPanelUiState())
  val uiState: StateFlow<SkillPanelUiState> = _uiState.asStateFlow()

  // Makes each process coroutine wait for the one before it. Without it, two events could
  // interleave their reloads, and an older list could be published last.
  private val mutex = Mutex()
  // These are the unfiltered lists from the last reload; the filtered copies in the UI state are
  // built from them. They are written only while the mutex is held.
  private var allSkills = persistentListOf<SkillNode>()
  // This also caches the catalog listing: reload fetches it again only while it is empty.
  private var allCatalogSkills = persistentListOf<CatalogSkillNode>()

  init {
    // A null event only reloads, so the panel fills with skills before any user action.
    process(null)
  }

  // Returns at once; the event is carried out later in a coroutine of scope.
  fun handleEvent(event: SkillPanelEvent) = process(event)

  /** Carries out [event] (or only reloads the skills for null), after the events before it. */
  private fun process(event: SkillPanelEvent?) {
    // Each call launches its own coroutine, and waiting coroutines take the mutex one at a time.
    scope.launch {
      mutex.withLock {
        try {
          // A reload follows every event, including those that only change the UI state, such as a
          // new search query, so the filtered lists always match the current queries.
          if (event != null) handle(event)
          reload()
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          // Any other failure, such as a SkillOperationException from the manager, becomes an
          // error notification. Its text is the exception's message, or its toString when the
          // message is null.
          NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP)
            .createNotification(SmlBundle.message("sml.studiobot.skills.failed"), e.message ?: e.toString(), NotificationType.ERROR)
            .notify(project)
          // Reloads after a failure so the panel shows whatever the failed step already changed on
          // disk.
          reload()
        }
      }
    }
  }

  // Runs on scope's dispatcher. Only the steps that open editors, dialogs or the chooser switch to
  // Dispatchers.Swing.
  private suspend fun handle(event: SkillPanelEvent) {
    when (event) {
      is SkillPanelEvent.SelectSkill -> _uiState.update { it.copy(selectedSkill = event.node, viewMode = SkillPanelViewMode.SKILL_DETAILS) }
      is SkillPanelEvent.OpenFile ->
        LocalFileSystem.getInstance().refreshAndFindFileByNioFile(event.file.path)?.let { file ->
          withContext(Dispatchers.Swing) { FileEditorManager.getInstance(project).openFile(file, true) }
        }
      is SkillPanelEvent.SetExpandedDirectories -> {}
      is SkillPanelEvent.ToggleSkill -> manager.setSkillEnabled(event.node.name, !event.node.isEnabled)
      is SkillPanelEvent.SelectSkillScopeOption -> {
        // Moves only when the skill has an active scope and the chosen scope is not one it already
        // lives in. For example, a skill only in GLOBAL that picks PROJECT moves from USER_HOME to
        // PROJECT_ROOT; picking GLOBAL again does nothing.
        val from = event.node.activeScope?.type
        if (from != null && event.node.scopes.none { it.type == event.scope }) manager.moveSkill(event.node.name, from.configScope, event.scope.configScope)
      }
      is SkillPanelEvent.UninstallSkill -> {
        // Bundled copies are not offered. Each location's id is its folder path, or an empty
        // string when that path is null, and these ids are what the dialog returns.
        val locations = event.node.scopes.filter { !it.isBundled }.map { UninstallSkillLocationOptionUiState(it.folderPath.orEmpty(), it.displayName, it.folderPath) }
        // A null result means the dialog was cancelled. The return then skips the uninstall, but
        // process still reloads.
        val chosen = withContext(Dispatchers.Swing) { showUninstallDialog(UninstallSkillDialogUiState(event.node.name, locations.toPersistentList(), event.node.isCustomSkill)) } ?: return
        // Uninstalls every scope whose folder path was chosen, one by one; if one call throws, the
        // ones after it are not attempted.
        event.node.scopes.filter { it.folderPath in chosen }.forEach { manager.uninstallSkill(event.node.name, it.type.configScope) }
      }
      SkillPanelEvent.UploadSkill -> {
        // Cancelling the chooser or the scope dialog ends the upload before anything is copied.
        val source = withContext(Dispatchers.Swing) { chooseSkillSource() } ?: return
        // Offers GLOBAL and PROJECT every time, each described by its skills folder path; BUNDLED
        // is never a target.
        val options = listOf(SkillScopeType.GLOBAL, SkillScopeType.PROJECT).map { UploadSkillScopeOptionUiState(it, scopeTitle(it), folderOf(it)?.toString()) }
        val target = withContext(Dispatchers.Swing) { showUploadDialog(UploadSkillDialogUiState(source.toString(), options.toPersistentList())) } ?: return
        manager.installSkill(source, target.configScope)
      }
      SkillPanelEvent.BrowseCatalog -> {
        // Switches to the catalog view at once and shows the fetching state while the first fetch
        // is awaited.
        _uiState.update { it.copy(viewMode = SkillPanelViewMode.CATALOG, isCatalogFetching = true) }
        try {
          // Waits for the first catalog fetch so the listing below is not taken from catalogs that
          // are still empty.
          SkillFetcherService.getInstance().awaitInitialFetch()
          listCatalogSkills()
        } finally {
          // Clears the fetching flag even when the fetch or the listing throws.
          _uiState.update { it.copy(isCatalogFetching = false) }
        }
      }
      is SkillPanelEvent.InstallCatalogSkill -> manager.installCatalogSkill(event.node.name, event.node.catalogId.orEmpty(), event.targetScope.configScope)
      is SkillPanelEvent.UninstallCatalogSkill -> event.node.scope?.let { manager.uninstallSkill(event.node.name, it.type.configScope) }
      // Only shows an information notification; no skill changes.
      SkillPanelEvent.LearnHowToCreateSkill ->
        NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP)
          .createNotification(SmlBundle.message("sml.studiobot.skills.learn.title"), SmlBundle.message("sml.studiobot.skills.learn.text"), NotificationType.INFORMATION)
          .notify(project)
      is SkillPanelEvent.SearchQueryChanged -> _uiState.update { it.copy(searchQuery = event.query) }
      is SkillPanelEvent.CatalogSearchQueryChanged -> _uiState.update { it.copy(catalogSearchQuery = event.query) }
    }
  }

  /** The catalogs' skills, as last fetched. */
  private suspend fun listCatalogSkills() {
    SkillFetcherService.getInstance() // it registers the catalogs' providers
    // Flattens every provider's discoverable skills into one list, in extension order and then
    // provider order. Each node is tagged with its provider's catalogId and starts with no install
    // state until reload marks it.
    allCatalogSkills =
      SkillCatalogProvider.EP_NAME.extensionList.flatMap { provider ->
        provider.getDiscoverableSkills(project).map { CatalogSkillNode(it.frontmatter.name, it.frontmatter.description, catalogId = provider.catalogId) }
      }.toPersistentList()
  }

  /** Reads the skills again and marks the catalog's installed ones; the selected skill is kept by name. */
  private suspend fun reload() {
    // The catalog is listed once and then reused. If the listing came back empty, for example
    // because no provider returned a skill, every reload asks again.
    if (allCatalogSkills.isEmpty()) listCatalogSkills()
    val settings = SkillsSettings.getInstance()
    // If two catalogs list the same name, associate keeps the later one's id.
    val catalogIds = allCatalogSkills.associate { it.name to it.catalogId }
    // Instances that share a frontmatter name become one node. Their instances are sorted by
    // SkillScopeType ordinal, so GLOBAL comes before PROJECT and PROJECT before BUNDLED. The nodes
    // are sorted by name.
    allSkills =
      SkillRegistry.getInstance(project).getAllSkillInstances()
        .groupBy { it.frontmatter.name }
        .map { (name, instances) -> toNode(name, instances.sortedBy { scopeType(it).ordinal }, settings.isSkillEnabled(name), catalogIds[name]) }
        .sortedBy { it.name }
        .toPersistentList()
    // Names are unique after the groupBy above, so no node is dropped here.
    val installed = allSkills.associateBy { it.name }
    // A catalog entry counts as installed when any installed skill has its name. It then gets that
    // skill's active scope and the UNINSTALL action; otherwise it gets INSTALL and a null scope.
    allCatalogSkills =
      allCatalogSkills.map { node ->
        val skill = installed[node.name]
        node.copy(isInstalled = skill != null, scope = skill?.activeScope, action = if (skill != null) SkillManagementAction.UNINSTALL else SkillManagementAction.INSTALL)
      }.toPersistentList()
    _uiState.update { state ->
      val selected = state.selectedSkill?.let { installed[it.name] }
      state.copy(
        skills = allSkills.filter { it.matches(state.searchQuery) }.toPersistentList(),
        selectedSkill = selected,
        selectedSkillMarkdownContent = selected?.let { body(it.location) }?.let { MarkdownUiState(it, MarkdownProcessorService.getInstance(project).parse(it).blocks) },
        catalogSkills = allCatalogSkills.filter { it.matches(state.catalogSearchQuery) }.toPersistentList(),
      )
    }
  }

  // Expects instances sorted by scope and never empty; the groupBy in reload guarantees the
  // second. The first instance supplies the description, location and file tree.
  private fun toNode(name: String, instances: List<Skill>, enabled: Boolean, catalogId: String?): SkillNode {
    // Each scope shows the skills folder that holds the skill, found through skillsFolder, not the
    // skill's own folder.
    val scopes = instances.map { SkillScopeUiState(scopeType(it), scopeTitle(scopeType(it)), it.location.parent.skillsFolder().toString(), scopeType(it) == SkillScopeType.BUNDLED) }.distinct()
    val types = scopes.map { it.type }.toSet()
    // True only when the skill exists both globally and in the project; this is what shows the
    // warning message.
    val multiScope = SkillScopeType.GLOBAL in types && SkillScopeType.PROJECT in types
    val dropdown =
      SkillScopeDropdownUiState(
        selectedScopeText = scopes.joinToString(", ") { it.displayName },
        isMultiScope = multiScope,
        options =
          listOf(SkillScopeType.GLOBAL, SkillScopeType.PROJECT).map {
            // An option is checked when the skill has that scope. If any copy is bundled, every
            // option is disabled and canUninstall is false.
            SkillScopeOptionUiState(it, scopeTitle(it), folderOf(it)?.toString(), isSelected = it in types, isEnabled = SkillScopeType.BUNDLED !in types)
          }.toPersistentList(),
        warningMessage = if (multiScope) SmlBundle.message("sml.studiobot.skills.scope.multi.warning") else null,
      )
    // After sorting, this is the global copy whenever one exists, so its SKILL.md and files are
    // what get shown.
    val location = instances.first().location
    // A SKILL.md lying loose in a skills folder lists only itself. Otherwise the whole tree of its
    // own folder is listed, so sibling skills never appear.
    val files = if (location.parent.skillsFolder() == location.parent) listOf(SkillFileNode.File(location.name, location)) else files(location.parent)
    return SkillNode(name, instances.first().frontmatter.description, enabled, scopes.toPersistentList(), location, files.toPersistentList(), catalogId = catalogId, scopeDropdown = dropdown, canUninstall = SkillScopeType.BUNDLED !in types)
  }

  /** The skills folder a skill's folder is in, or the folder itself for a SKILL.md that lies loose in it. */
  private fun Path.skillsFolder(): Path = if (listOfNotNull(folderOf(SkillScopeType.GLOBAL), folderOf(SkillScopeType.PROJECT)).contains(this)) this else parent

  // Lists recursively, directories first and then by name with plain String order. For example,
  // b.txt, a/ and SKILL.md come out as a/, SKILL.md, b.txt, because uppercase sorts before
  // lowercase. A path that is not a directory yields an empty list.
  private fun files(dir: Path): List<SkillFileNode> =
    if (!dir.isDirectory()) emptyList()
    else
      dir.listDirectoryEntries().sortedWith(compareBy({ !it.isDirectory() }, { it.name })).map {
        if (it.isDirectory()) SkillFileNode.Directory(it.name, it, files(it).toPersistentList()) else SkillFileNode.File(it.name, it)
      }

  // Made absolute and normalized so the contains check in skillsFolder compares like with like.
  // BUNDLED has no folder, which gives null.
  private fun folderOf(type: SkillScopeType): Path? =
    when (type) {
      SkillScopeType.GLOBAL -> com.google.studiobot.agentsdk.skills.SkillPaths.getHomePath()
      SkillScopeType.PROJECT -> com.google.studiobot.agentsdk.skills.SkillPaths.getProjectPath(project)
      SkillScopeType.BUNDLED -> null
    }?.resolve(com.google.studiobot.datamodel.skills.SkillFolder.DOT_ANDROID_STUDIO_SKILLS.path!!)?.toAbsolutePath()?.normalize()

  // A skill with no source, or with any scope other than USER_HOME or PROJECT_ROOT, counts as
  // bundled.
  private fun scopeType(skill: Skill): SkillScopeType =
    when (skill.source?.scope) {
      ConfigScope.USER_HOME -> SkillScopeType.GLOBAL
      ConfigScope.PROJECT_ROOT -> SkillScopeType.PROJECT
      else -> SkillScopeType.BUNDLED
    }

  // Builds the key from the lowercased enum name, so GLOBAL reads
  // sml.studiobot.skills.scope.global.
  private fun scopeTitle(type: SkillScopeType): String = SmlBundle.message("sml.studiobot.skills.scope.${type.name.lowercase()}")

  /** The SKILL.md's text after its frontmatter. */
  private fun body(location: Path): String =
    runCatching { Files.readString(location) }.getOrDefault("").let { text ->
      val lines = text.lines()
      // Searches from the second line, so end + 1 is the closing delimiter's real index. For
      // "---", "name: x", "---", "Body", end is 1 and drop(3) leaves "Body".
      val end = lines.drop(1).indexOfFirst { it.trim() == "---" }
      // Without an opening or a closing delimiter the whole text is returned, and an unreadable
      // file gives an empty string.
      if (lines.firstOrNull()?.trim() == "---" && end >= 0) lines.drop(end + 2).joinToString("\n").trim() else text
    }

  // Reverses scopeType for the manager's calls; BUNDLED maps to IDE.
  private val SkillScopeType.configScope: ConfigScope
    get() =
      when (this) {
        SkillScopeType.GLOBAL -> ConfigScope.USER_HOME
        SkillScopeType.PROJECT -> ConfigScope.PROJECT_ROOT
        SkillScopeType.BUNDLED -> ConfigScope.IDE
      }

  // A blank query matches everything. Otherwise either the name or the description must contain
  // the query, ignoring case.
  private fun com.android.studio.ml.bot.skills.ui.state.SkillUiItem.matches(query: String): Boolean =
    query.isBlank() || name.contains(query, ignoreCase = true) || description.contains(query, ignoreCase = true)

  companion object {
    // getNotificationGroup looks the group up by this id.
    const val NOTIFICATION_GROUP = "Skills"
  }
}
