/*
 * Moves users off pre-bundled skills by installing every catalog skill into the user-home skills
 * folder, once per installation. execute checks the feature flag and the settings, claims a
 * file-level AtomicBoolean shared by all instances, and then installs through
 * installAllCatalogSkills. The migrated flag is written only when the work is finished or when
 * pre-bundled skills were turned off, so a failed or empty run is tried again on a later project
 * open. Each dependency comes from a supplier lambda, so tests can replace them without a running
 * application.
 */
package com.android.studio.ml.bot.skills

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.skills.catalog.SkillCatalogProvider
import com.google.studiobot.agentsdk.skills.SkillPaths
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.SkillFolder
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/** Guards against running the migration concurrently for several projects. */
private val isMigrationInProgress = AtomicBoolean(false)

/** Migrates off pre-bundled skills by installing the catalog skills into the user skills directory. */
class PreBundledSkillsMigrationActivity(
  private val isSkillsManagementUxEnabled: () -> Boolean =
    { StudioBotFlags.getInstance().isSkillsManagementUxEnabled() },
  private val skillsSettingsSupplier: () -> PreBundledSkillsSettings? = {
    PreBundledSkillsSettings.getInstance()
  },
  private val skillFetcherServiceSupplier: () -> SkillFetcherService? = {
    if (ApplicationManager.getApplication() != null) SkillFetcherService.getInstance() else null
  },
  private val catalogProvidersSupplier: () -> List<SkillCatalogProvider> = {
    if (ApplicationManager.getApplication() != null) {
      SkillCatalogProvider.EP_NAME.extensionList
    } else {
      emptyList()
    }
  },
  private val userSkillsDirSupplier: () -> Path? = {
    SkillFolder.DOT_ANDROID_STUDIO_SKILLS.path?.let { SkillPaths.getHomePath()?.resolve(it) }
  },
) : ProjectActivity {
  // The early returns avoid claiming the guard when there is nothing to do. A null settings
  // supplier skips the run and does not mark it as migrated.
  override suspend fun execute(project: Project) {
    if (!isSkillsManagementUxEnabled()) return
    val skillsSettings = skillsSettingsSupplier() ?: return
    if (skillsSettings.hasMigratedOffOfPreBundledSkills.value) return

    // Only one concurrent caller wins this swap. Any later caller returns at once instead of
    // waiting, and the finally block always releases the guard.
    if (!isMigrationInProgress.compareAndSet(false, true)) {
      logger.info("Pre-bundled skills migration is already in progress; skipping duplicate run.")
      return
    }

    try {
      if (skillsSettings.enablePreBundledSkills.value) {
        // If the initial skills fetch fails, none of the catalog skills are installed.
        val fetchSuccess = skillFetcherServiceSupplier()?.awaitInitialFetch() ?: true
        // A missing fetcher service makes the elvis operator give true, so installation goes ahead
        // without waiting.
        if (fetchSuccess) {
          val success = installAllCatalogSkills(project)
          // When the install reports false, the migrated flag stays unset and the next project
          // open runs the migration again.
          if (success) {
            skillsSettings.setHasMigratedOffOfPreBundledSkills(true)
            logger.info("Pre-bundled skills migration finished successfully.")
          }
        } else {
          logger.warn(
            "Skills fetch failed; skipping catalog skills installation until cache is available."
          )
        }
      } else {
        logger.info(
          "Pre-bundled skills were disabled; skipping catalog skills installation and marking migration as complete."
        )
        // With pre-bundled skills disabled, nothing is installed, yet the migration is still
        // recorded as done.
        skillsSettings.setHasMigratedOffOfPreBundledSkills(true)
      }
    } finally {
      isMigrationInProgress.set(false)
    }
  }

  // Returns true only when at least one skill was discovered and no provider or skill threw. For
  // example, three skills with one already present gives true, and zero skills gives false.
  private suspend fun installAllCatalogSkills(project: Project): Boolean {
    var hadFailure = false
    var totalDiscovered = 0
    val userHomeSkillsDir = userSkillsDirSupplier()

    for (provider in catalogProvidersSupplier()) {
      try {
        val skills = provider.getDiscoverableSkills(project)
        for (skill in skills) {
          // Skills that are skipped because they already exist still count here, so a run where
          // every skill is present counts as a success.
          totalDiscovered++
          val skillName = skill.frontmatter.name
          try {
            val skillPath = userHomeSkillsDir?.resolve(skillName)
            // When the home directory cannot be resolved, the existence check is false and the
            // install is still attempted.
            val exists = (skillPath != null && Files.exists(skillPath))
            if (exists) {
              logger.info(
                "Skill '$skillName' already exists in user skills directory; skipping overwrite."
              )
              continue
            }
            // Install to user home skills directory
            val scope = ConfigScope.USER_HOME
            provider.installCatalogSkill(project, skillName, scope)
            logger.info(
              "Installed skill '${skillName}' via catalog '" + provider.catalogId + "'"
            )
          } catch (e: CancellationException) {
            // Cancellation is rethrown so that coroutine cancellation is not recorded as an
            // install failure and swallowed.
            throw e
          } catch (e: Exception) {
            hadFailure = true
            logger.warn(
              "Failed to install skill '${skillName}' from catalog " +
                "'${provider.catalogId}': ${e.message}",
              e,
            )
          }
        }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // A provider that fails to list its skills marks the whole run as failed, but the
        // remaining providers are still processed.
        hadFailure = true
        logger.warn(
          "Failed to get discoverable skills from catalog '" +
            provider.catalogId +
            "': " +
            e.message,
          e,
        )
      }
    }
    return !hadFailure && totalDiscovered > 0
  }

  companion object {
    private val logger = thisLogger()
  }
}
