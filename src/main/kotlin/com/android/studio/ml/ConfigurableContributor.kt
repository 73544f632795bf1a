/*
 * Lets plug-ins add to the AI settings page. Each contributor returns components for a project,
 * and each component builds its rows into a panel with setupUi. Updating, showing and hiding are
 * hooks that do nothing unless overridden.
 */
package com.android.studio.ml

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel

/** Adds parts to the main AI settings page: rows in its main area, or sections below it. */
interface ConfigurableContributor {
  /**
   * Asked per project, so components may depend on that project.
   */
  fun getContributionComponents(project: Project): List<ConfigurableContributorComponent>

  /** One part of a settings page: it builds its rows, and updates them when the sign-in changes. */
  interface ConfigurableContributorComponent {
    // True unless a component overrides it.
    val isVisible: Boolean
      get() = true

    // Adds this component's rows to builder.
    fun setupUi(builder: Panel)

    fun update() {}

    fun showUi() {}

    fun hideUi() {}
  }

  /** A part of the page's main area, laid out with the others of its group (none for [groupId] null). */
  interface MainConfigurableContributorComponent : ConfigurableContributorComponent {
    /**
     * Components with the same non-null id are laid out together.
     */
    val groupId: String?
  }

  /** A titled section below the main area, collapsible or with a text at the right of its title. */
  interface SectionConfigurableContributorComponent : ConfigurableContributorComponent {
    val title: String
    val isCollapsible: Boolean
    /**
     * Null means no text beside the title.
     */
    val titleRightText: String?
  }

  companion object {
    /**
     * Contributors are registered under this id.
     */
    val EP_NAME = ExtensionPointName<ConfigurableContributor>("com.android.sml.configurableContributor")

    /**
     * Read again on each access, so it reflects contributors added or removed since the last read.
     */
    val contributors: List<ConfigurableContributor>
      get() = EP_NAME.extensionList
  }
}
