package com.android.studio.ml.npa.import_

import com.intellij.openapi.project.Project

/** The project's migration: the stored or detected source and target profiles. */
fun getMigrationConfiguration(project: Project): MigrationConfiguration =
  MigrationProfileRegistry.detectMigrationProfiles(project).let { (source, target) -> MigrationConfiguration(source, target) }

/** The migration configuration that decides a migration project's bundled skills. */
internal fun loadMigrationConfig(project: Project): MigrationConfiguration = getMigrationConfiguration(project)

/** Whether the project holds an imported source under [ImportProjectPromptConstants.IMPORT_MIGRATION_PROJECT_PATH]. */
internal fun checkMigrationProject(project: Project): Boolean =
  project.basePath?.let { java.io.File(it, ImportProjectPromptConstants.IMPORT_MIGRATION_PROJECT_PATH).isDirectory } == true
