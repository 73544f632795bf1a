/*
 * Builds the dotted test-tag strings for the skills page, with each section's prefix nested under
 * one shared "skills" root, so Sidebar.title resolves to "skills.sidebar.title". Fixed widgets get
 * compile-time constants. Catalog skill cards get functions that append the skill name, so
 * Skill.card("foo") gives "skills.catalog.skill.card.foo". A composable and a test that finds it
 * by tag match only if both read the same member here.
 */
package com.android.studio.ml.bot.skills.ui.compose

import androidx.compose.runtime.internal.StabilityInferred

/** Layout test tags for the skills page IDs. */
@StabilityInferred(parameters = 1)
object SkillsLayoutTags {
  /**
   * Root prefix for every tag below; nested objects reach it through the qualified name
   * SkillsLayoutTags.base.
   */
  private const val base: String = "skills"

  object Sidebar {
    /**
     * The qualified reference is required because this object's own private base shadows the outer
     * one, and a bare "$base" here would refer to itself.
     */
    private const val base: String = "${SkillsLayoutTags.base}.sidebar"

    // Panel Widgets
    const val root = "$base.root"
    const val title = "$base.title"
    const val addButton = "$base.addButton"
    const val browseCatalogOption = "$base.browseCatalogOption"
    const val uploadSkillOption = "$base.uploadSkillOption"

    // Empty List
    const val description = "$base.description"
    const val list = "$base.list"
    const val emptyUploadButton = "$base.emptyUploadButton"
    const val learnHowToCreateSkillLink = "$base.learnHowToCreateSkillLink"

    // Skills Search Bar
    const val searchField = "$base.searchField"
    const val searchClearButton = "$base.searchClearButton"

    // No Search Result
    const val noSearchResults = "$base.noSearchResults"
  }

  object Details {
    /**
     * Gives prefix "skills.details", so toggleSwitch is "skills.details.toggleSwitch".
     */
    private const val base = "${SkillsLayoutTags.base}.details"

    const val root = "$base.root"
    const val contentContainer = "$base.contentContainer"

    // Header
    const val toggleSwitch = "$base.toggleSwitch"
    const val uninstallButton = "$base.uninstallButton"
    const val deleteButton = "$base.deleteButton"

    // Main Content
    const val descriptionTitle = "$base.descriptionTitle"
    const val descriptionText = "$base.descriptionText"
    const val scopeDropdown = "$base.scopeDropdown"
  }

  object Catalog {
    private const val base: String = "${SkillsLayoutTags.base}.catalog"

    // Header
    const val root = "$base.root"
    const val title = "$base.title"
    const val description = "$base.description"
    /**
     * Same suffix as the sidebar's search field, but the prefix keeps the two apart:
     * "skills.catalog.searchField" versus "skills.sidebar.searchField".
     */
    const val searchField = "$base.searchField"
    const val searchClearButton = "$base.searchClearButton"

    const val noSearchResults = "$base.noSearchResults"

    // Catalog Body
    const val grid = "$base.grid"
    object Skill {
      /**
       * Reads Catalog's private base, which a nested object may access, giving prefix
       * "skills.catalog.skill".
       */
      private const val base: String = "${Catalog.base}.skill"

      /**
       * The name is appended as is, so per-card tags are unique only when skill names are, and a
       * name containing dots adds extra segments to the tag.
       */
      fun card(name: String) = "$base.card.$name"
      fun installedIcon(name: String) = "$base.installedIcon.$name"
      fun installButton(name: String) = "$base.installButton.$name"
      fun uninstallButton(name: String) = "$base.uninstallButton.$name"
      fun deleteButton(name: String) = "$base.deleteButton.$name"
      fun name(name: String) = "$base.name.$name"
      fun catalogTag(name: String) = "$base.catalogTag.$name"
      fun description(name: String) = "$base.description.$name"
      fun seeMoreLink(name: String) = "$base.seeMoreLink.$name"
      fun seeLessLink(name: String) = "$base.seeLessLink.$name"
      fun author(name: String) = "$base.author.$name"
    }

    // Loading
    const val loading = "$base.loading"
    const val loadingIndicator = "$base.loadingIndicator"
    const val loadingText = "$base.loadingText"

    // Empty
    const val empty = "$base.empty"
    const val emptyText = "$base.emptyText"
  }
}
