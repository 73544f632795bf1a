package com.android.studio.ml.gradle.buildsystem

/**
 * Represents the result of looking up a file within the project data.
 * This data class encapsulates information about the source set associated with a file,
 * its project data, and its classification within the project structure.
 *
 * @property projectData The project data that contains the file.
 * @property sourceSetModuleData Information about the source set containing the file, or null.
 * @property sourceType The classification of the file's context within the project, or null.
 */
data class ProjectDataFromFileLookupResult(
    val projectData: ProjectData,
    val sourceSetModuleData: SourceSetModuleData?,
    val sourceType: String?
){

}
