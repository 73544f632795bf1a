/*
 * Describes a migration target by its project type, display names and the template name it is
 * created from.
 */
package com.android.studio.ml.npa.import_

import com.android.tools.idea.gemini.TargetProjectType

/** The kind of project an import produces, and the new-project template it starts from. */
interface TargetMigrationProfile : MigrationProfile {
  val projectType: TargetProjectType
  val shortDisplayName: String
  val uiName: String
  val templateName: String
}
