// Stand-in for the Android tools' folder configuration (com.android.ide.common.resources.configuration):
// the qualifiers of a resource folder's name, such as `night` or `fr-rCA`.
package com.android.ide.common.resources.configuration

class FolderConfiguration private constructor(private val qualifiers: List<String>) {
  /** The qualifiers joined by dashes; empty for the default configuration. */
  val qualifierString: String
    get() = qualifiers.joinToString("-")

  /** The language qualifier (`fr`, `b+sr+Latn`), or null. */
  val localeQualifier: String?
    get() = qualifiers.firstOrNull { (it.matches(LANGUAGE) && it !in UI_MODES) || it.startsWith("b+") }

  val qualifierCount: Int
    get() = qualifiers.size

  /** Whether resources of this folder apply in [config]: it has each of their qualifiers. */
  fun isMatchFor(config: FolderConfiguration): Boolean = config.qualifiers.containsAll(qualifiers)

  companion object {
    private val LANGUAGE = Regex("[a-z]{2,3}")
    private val UI_MODES = setOf("car")

    // Every dash-separated part is taken as a qualifier, while the Android tools' version returns
    // null for a name with an unknown qualifier.
    @JvmStatic fun getConfigForFolder(folderName: String): FolderConfiguration = FolderConfiguration(folderName.split('-').drop(1))

    @JvmStatic fun createDefault(): FolderConfiguration = FolderConfiguration(emptyList())
  }
}
