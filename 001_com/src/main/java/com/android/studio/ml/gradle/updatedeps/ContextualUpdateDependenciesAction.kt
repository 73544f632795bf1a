package com.android.studio.ml.gradle.updatedeps

import com.google.studiobot.datamodel.data.MimeType
import com.google.studiobot.datamodel.data.isGradle

/**
 * A version of [UpdateDependenciesAction] that is only available in the context of Gradle
 * dependency files (e.g., gradle files, toml files).
 */
class ContextualUpdateDependenciesAction : UpdateDependenciesAction() {
  /**
   * A null MimeType is passed to isGradle, so availability on null depends on that extension.
   */
  override fun isAvailableInContext(language: MimeType?): Boolean {
    return language == MimeType.TOML || language.isGradle()
  }
}
