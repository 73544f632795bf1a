/*
 * Helpers for the project-import entry that find skill directories under a root and build the
 * user-facing prompt listing supported migration source profiles. The prompt embeds the joined
 * profile names and falls back to a plain sentence when no profiles are given.
 */
@file:JvmName("ImportProjectEntryKt")

package com.android.studio.ml.npa.entry

import com.android.studio.ml.npa.import_.MigrationProfileRegistry
import com.android.studio.ml.npa.import_.SourceMigrationProfile
import java.io.File

/**
 * Walks the whole tree below root and returns the parent of each entry named SKILL.md, once each,
 * in walk order.
 */
fun findSkillDirectories(root: File): List<File> =
  root.walk().filter { it.name == "SKILL.md" }.map { it.parentFile }.toList().distinct()

const val IMPORT_PROJECT_EDITOR_TEST_TAG = "ImportProjectEditor"

fun getSupportedSourceProfilesText(
  profiles: List<SourceMigrationProfile> = MigrationProfileRegistry.SUPPORTED_SOURCE_PROFILES
): String {
  val names = profiles.map { it.displayName }
  // Joins display names in English list style with a serial comma, for example A, B, C gives "A,
  // B, or C".
  return when (names.size) {
    0 -> ""
    1 -> names[0]
    2 -> "${names[0]} or ${names[1]}"
    else -> "${names.dropLast(1).joinToString(", ")}, or ${names.last()}"
  }
}

fun getProjectSelectionPromptText(
  profiles: List<SourceMigrationProfile> = MigrationProfileRegistry.SUPPORTED_SOURCE_PROFILES
): String {
  val supportedText = getSupportedSourceProfilesText(profiles)
  // An empty profile list gives empty text, so the parenthetical is left out.
  return if (supportedText.isEmpty()) {
    "Select a project directory to migrate to Android using Gemini."
  } else {
    "Select a project directory ($supportedText) to migrate to Android using Gemini."
  }
}
