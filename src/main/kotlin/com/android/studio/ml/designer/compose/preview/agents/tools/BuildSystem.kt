/*
 * Names the build systems a project can report, each with a display name, plus UNKNOWN.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

/** The build system of a project, as the app metadata names it. */
enum class BuildSystem(val displayName: String) {
  GRADLE("Gradle"),
  BAZEL("Bazel"),
  LUME("Lume"),
  BLAZE("Blaze"),
  UNKNOWN("Unknown"),
}
