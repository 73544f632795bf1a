// Stand-in for Gradle's build layout defaults (org.gradle.initialization.BuildLayoutParameters): the
// Gradle user home, GRADLE_USER_HOME or ~/.gradle.
package org.gradle.initialization

import java.io.File

class BuildLayoutParameters {
  val gradleUserHomeDir: File
    get() = System.getenv("GRADLE_USER_HOME")?.let(::File) ?: File(System.getProperty("user.home"), ".gradle")
}
