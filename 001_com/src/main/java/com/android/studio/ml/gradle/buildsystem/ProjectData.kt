package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.project.model.getGradleModuleModel

/**
 * Represents the Gradle project structure, including the root module and its associated source set modules.
 */
data class ProjectData(
    val rootModule: ModuleData,
    val sourceSetModules: List<SourceSetModuleData>
) {

    /**
     * Null when the root module has no Gradle module model or no build file path; resolved on
     * every access.
     */
    val buildFileLocation get() = rootModule.module.getGradleModuleModel()?.buildFilePath?.absolutePath
}
