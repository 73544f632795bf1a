/*
 * Path and name constants shared by the import project agent's prompts.
 */
package com.android.studio.ml.npa.import_

/**
 * Constants for project import agent.
 */
object ImportProjectPromptConstants {
  /**
   * Joined with IMPORT_SOURCE_DIRECTORY to form the source app directory path.
   */
  const val IMPORT_MIGRATION_PROJECT_PATH = ".migration/import"
  const val IMPORT_SOURCE_DIRECTORY = "source"
  const val IMPORT_ATTACHMENTS_DIRECTORY = "attachments"
  const val FEATURE_SPECIFICATION_FILE_NAME = "feature_specification.md"
  const val KMP_AI_STARTER_TEMPLATE_NAME = "KMP AI Starter"
}
