/*
 * Keeps the skill settings (pre-bundled toggle, disabled skill names, migration flag and custom
 * GitHub catalogs) in a persisted State written to android_studio_skills.xml, and mirrors each
 * field in a StateFlow for observers. Every setter writes the State first and then pushes the same
 * value into its flow, so the two stay in step. loadState refreshes all flows after the platform
 * swaps in a new State. Catalogs are stored as CustomCatalogState entries and exposed as
 * GitHubSkillRepository values.
 */
package com.android.studio.ml.bot.skills

import com.google.studiobot.agentsdk.skills.SkillsSettings
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.SimplePersistentStateComponent
import com.intellij.openapi.components.Storage
import com.intellij.util.xmlb.annotations.Tag
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@com.intellij.openapi.components.State(name = "SkillsSettings", storages = [Storage("android_studio_skills.xml")])
class PersistentSkillsSettings :
  SimplePersistentStateComponent<PersistentSkillsSettings.State>(State()),
  SkillsSettings,
  PreBundledSkillsSettings,
  CustomSkillCatalogSettings {
  class State : BaseState() {
    var enablePreBundledSkills: Boolean by property(true)
    var disabledSkills: MutableSet<String> by stringSet()
    var hasMigratedOffOfPreBundledSkills: Boolean by property(false)
    var customCatalogs: MutableList<CustomCatalogState> by list()

    /**
     * Needed after in-place edits of customCatalogs, which bypass the property setters and so
     * would not otherwise bump the modification count.
     */
    fun markModified() {
      incrementModificationCount()
    }
  }

  @Tag("CustomCatalog")
  class CustomCatalogState : BaseState() {
    var id: String? by string()
    var catalogName: String? by string()
    var url: String? by string()
    var repoRoot: String? by string()
    var skillsRelativePath: String? by string()

    /**
     * Returns null when id, catalogName or url is missing, so every flow built with mapNotNull
     * silently drops such entries. Missing repoRoot or skillsRelativePath default to empty strings
     * instead.
     */
    fun toRepository(): GitHubSkillRepository? {
      val safeId = id ?: return null
      val safeCatalogName = catalogName ?: return null
      val safeUrl = url ?: return null
      return GitHubSkillRepository(
        id = safeId,
        catalogName = safeCatalogName,
        url = safeUrl,
        repoRoot = repoRoot ?: "",
        skillsRelativePath = skillsRelativePath ?: "",
      )
    }

    companion object {
      fun fromRepository(repo: GitHubSkillRepository): CustomCatalogState {
        return CustomCatalogState().apply {
          id = repo.id
          catalogName = repo.catalogName
          url = repo.url
          repoRoot = repo.repoRoot
          skillsRelativePath = repo.skillsRelativePath
        }
      }
    }
  }

  /**
   * Seeded from the State as it is at construction; later loads reach the flows only through
   * loadState.
   */
  private val _enablePreBundledSkills = MutableStateFlow(state.enablePreBundledSkills)
  override val enablePreBundledSkills: StateFlow<Boolean> = _enablePreBundledSkills.asStateFlow()

  private val _disabledSkills = MutableStateFlow(state.disabledSkills.toSet())
  override val disabledSkills: StateFlow<Set<String>> = _disabledSkills.asStateFlow()

  private val _hasMigratedOffOfPreBundledSkills =
    MutableStateFlow(state.hasMigratedOffOfPreBundledSkills)
  override val hasMigratedOffOfPreBundledSkills: StateFlow<Boolean> =
    _hasMigratedOffOfPreBundledSkills.asStateFlow()

  private val _customCatalogs =
    MutableStateFlow(state.customCatalogs.mapNotNull { it.toRepository() })
  override val customCatalogs: StateFlow<List<GitHubSkillRepository>> =
    _customCatalogs.asStateFlow()

  override fun setEnablePreBundledSkills(enabled: Boolean) {
    state.enablePreBundledSkills = enabled
    _enablePreBundledSkills.value = enabled
  }

  override fun setSkillEnabled(skillName: String, enabled: Boolean) {
    // Builds a new set rather than mutating, e.g. disabled {a, b} with ("a", true) gives {b}.
    // Adding a name already present or removing an absent one leaves the set unchanged.
    val updated =
      if (enabled) {
        state.disabledSkills - skillName
      } else {
        state.disabledSkills + skillName
      }
    // Assigning through the setter, not editing in place, lets the state register the change.
    state.disabledSkills = updated.toMutableSet()
    _disabledSkills.value = updated
  }

  override fun setHasMigratedOffOfPreBundledSkills(migrated: Boolean) {
    state.hasMigratedOffOfPreBundledSkills = migrated
    _hasMigratedOffOfPreBundledSkills.value = migrated
  }

  override fun addOrUpdateCustomCatalog(catalog: GitHubSkillRepository) {
    // Catalogs match by id. An existing entry is replaced at the same position, keeping list
    // order; otherwise the new one is appended.
    val index = state.customCatalogs.indexOfFirst { it.id == catalog.id }
    if (index >= 0) {
      state.customCatalogs[index] = CustomCatalogState.fromRepository(catalog)
    } else {
      state.customCatalogs.add(CustomCatalogState.fromRepository(catalog))
    }
    state.markModified()
    _customCatalogs.value = state.customCatalogs.mapNotNull { it.toRepository() }
  }

  override fun removeCustomCatalog(id: String) {
    // Removes every entry with this id. Flow observers are only notified if something was actually
    // removed.
    val removed = state.customCatalogs.removeAll { it.id == id }
    if (removed) {
      state.markModified()
      _customCatalogs.value = state.customCatalogs.mapNotNull { it.toRepository() }
    }
  }

  /**
   * The parameter shadows the state property, and the flows are read from it after super has
   * stored it.
   */
  override fun loadState(state: State) {
    super.loadState(state)
    _enablePreBundledSkills.value = state.enablePreBundledSkills
    _disabledSkills.value = state.disabledSkills.toSet()
    _hasMigratedOffOfPreBundledSkills.value = state.hasMigratedOffOfPreBundledSkills
    _customCatalogs.value = state.customCatalogs.mapNotNull { it.toRepository() }
  }

  /**
   * Explicitly selects the SkillsSettings default implementation.
   */
  override fun isSkillEnabled(skillName: String): Boolean =
    super<SkillsSettings>.isSkillEnabled(skillName)
}
