package com.android.studio.ml.npa.import_

import com.intellij.openapi.project.Project

/** The project's migration: the stored or detected source and target profiles. */
fun getMigrationConfiguration(project: Project): MigrationConfiguration =
  MigrationProfileRegistry.detectMigrationProfiles(project).let { (source, target) -> MigrationConfiguration(source, target) }
