package com.android.studio.ml.bot.skills

import com.google.studiobot.agentsdk.skills.SkillsSettings

import kotlinx.coroutines.flow.StateFlow

/**
 * Unified settings for custom skill catalogs.
 *
 * In Android Studio the [SkillsSettings] instance implements this interface, which adds the
 * ability to manage [GitHubSkillRepository] configurations.
 */
interface CustomSkillCatalogSettings {
    companion object {
        fun getInstance(): CustomSkillCatalogSettings {
            // Fails fast with IllegalStateException when the SkillsSettings instance does not
            // implement this interface, rather than returning null.
            return (SkillsSettings.getInstance() as? CustomSkillCatalogSettings) ?: throw IllegalStateException("SkillsSettings must implement CustomSkillCatalogSettings in Android Studio")
        }
    }

    /**
     * Returns a [StateFlow] of custom GitHub-based skill catalogs.
     */
    val customCatalogs: StateFlow<List<GitHubSkillRepository>>

    /**
     * Adds or updates a custom skill catalog.
     */
    fun addOrUpdateCustomCatalog(catalog: GitHubSkillRepository)

    /**
     * Removes a custom skill catalog by ID.
     */
    fun removeCustomCatalog(id: String)
}
