// Stand-in for the Android IDE's new-project wizard models (com.android.tools.idea.npw.model): the project's values the
// wizard's pages set, each an observable property as the IDE's are.
package com.android.tools.idea.npw.model

import com.android.tools.idea.gemini.SourceProjectType
import com.android.tools.idea.gemini.TargetProjectType
import com.android.tools.idea.wizard.template.Template
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.Optional

/** A value of a wizard model. */
class ValueProperty<T>(private var value: T) {
  fun get(): T = value

  /**
   * In this stub, set only stores the new value and notifies no one, unlike the IDE's observable
   * properties, which fire their listeners when the value changes.
   */
  fun set(value: T) { this.value = value }
}

/** A value of a wizard model that may be absent. */
class OptionalValueProperty<T : Any> {
  var valueOrNull: T? = null
    private set

  fun setNullableValue(value: T?) { valueOrNull = value }
}

/** The import the project starts with: the source project's folder and its platform, and the kind of project it becomes. */
data class MigrationImportConfig(val sourceType: SourceProjectType, val targetType: TargetProjectType, val importSourcePath: String)

class NewProjectModel {
  val applicationName = ValueProperty("My Application")
  val packageName = ValueProperty("com.example.myapplication")
  val prompt = ValueProperty("")
  val displayText = ValueProperty("")
  val modelId = ValueProperty("")
  val imageAttachments = ValueProperty<List<VirtualFile>>(emptyList())
  val userSkillDirectories = ValueProperty<List<File>>(emptyList())
  val migrationImportConfig = ValueProperty<Optional<MigrationImportConfig>>(Optional.empty())

  companion object {
    /** The name without characters a project name may not hold. */
    @JvmStatic fun sanitizeApplicationName(name: String): String = name.replace(Regex("[^\\p{L}\\p{N} _-]"), "").trim()
  }
}

class NewProjectModuleModel {
  val newRenderTemplate = OptionalValueProperty<Template>()
}
