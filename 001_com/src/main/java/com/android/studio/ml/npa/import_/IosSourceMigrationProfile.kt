/*
 * Detects iOS projects by finding an .xcodeproj directory under a chosen folder, and reads the
 * project name and bundle identifier from the project.pbxproj text inside it. findXcodeProj does
 * the shared search: it returns a direct .xcodeproj child or recurses into ranked subfolders, and
 * isMatch, extractProjectName and extractPackageName all start from it. The other properties give
 * the labels, skill category, and the tool sets and instructions passed to the migration
 * subagents.
 */
package com.android.studio.ml.npa.import_

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.idea.gemini.SourceProjectType
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.vfs.VirtualFile

@StabilityInferred(parameters = 1)
object IosSourceMigrationProfile : SourceMigrationProfile {
  override val projectType: SourceProjectType = SourceProjectType.IOS
  override val displayName: String = "iOS"
  override val description: String = "SwiftUI, SwiftData, and other iOS APIs"
  override val frameworkNames: String = "SwiftUI and SwiftData and other iOS APIs"

  override val skills: List<MigrationSkillCategory> = listOf(MigrationSkillCategory.IOS)

  /**
   * Folder names skipped during the recursive search, in addition to every name starting with a
   * dot.
   */
  val EXCLUDED_DIRS = setOf(
    "Pods", "node_modules", "DerivedData", "build", ".build", "Carthage"
    , ".git", ".gradle")

  @JvmStatic
  fun findXcodeProj(dir: VirtualFile, maxDepth: Int = 2): VirtualFile? {
    val children = dir.children ?: return null
    val sorted = children.sortedBy { it.name }

    // Pods.xcodeproj is never returned, even when it is the only candidate.
    val xcodeProjs = sorted.filter { it.isDirectory && it.name.endsWith(".xcodeproj") && it.name != "Pods.xcodeproj" }
    if (xcodeProjs.isNotEmpty()) {
      // With Zeta.xcodeproj and Alpha.xcodeproj, the one containing project.pbxproj wins; if
      // neither has it, Alpha.xcodeproj is returned as the first by name.
      val withPbxproj = xcodeProjs.find { it.findChild("project.pbxproj") != null }
      return withPbxproj ?: xcodeProjs.first()
    }

    if (maxDepth <= 1) return null

    // Search likely app directories first and example, sample, demo or test directories last.
    val subdirs = sorted.filter { it.isDirectory && !it.name.startsWith(".") && !EXCLUDED_DIRS.contains(it.name) }.sortedWith(
      compareBy<VirtualFile> {
        when {
          it.name.equals("ios", ignoreCase = true) -> 0
          // A subfolder with the same name as dir, as in MyApp/MyApp, ranks with "ios" at the top.
          it.name.equals(dir.name, ignoreCase = true) -> 0
          it.name.startsWith("Example", ignoreCase = true) -> 2
          it.name.startsWith("Sample", ignoreCase = true) -> 2
          it.name.startsWith("Demo", ignoreCase = true) -> 2
          // Checks run in order, so "iosTests" misses the "ios" test and ranks 2, while "app"
          // ranks 1.
          it.name.contains("Test", ignoreCase = true) -> 2
          else -> 1
        }
      }.thenBy { it.name }
    )
    for (subdir in subdirs) {
      val result = findXcodeProj(subdir, maxDepth - 1)
      if (result != null) return result
    }
    return null
  }

  override fun isMatch(dir: VirtualFile): Boolean {
    // An .xcodeproj directly inside dir always matches. A nested one counts only when neither the
    // React Native nor the Flutter profile claims dir, so their ios subfolders do not make them
    // iOS projects.
    if (findXcodeProj(dir, 1) != null) return true
    if (ReactNativeSourceMigrationProfile.isMatch(dir) || FlutterSourceMigrationProfile.isMatch(dir)) return false
    return findXcodeProj(dir) != null
  }

  override fun extractProjectName(dir: VirtualFile): String? {
    val xcodeProj = findXcodeProj(dir) ?: return null
    val pbxproj = xcodeProj.findChild("project.pbxproj")
    if (pbxproj != null && pbxproj.exists()) {
      try {
        val pbxProjectRegex = Regex("""PBXProject "(.*?)"""")
        val productNameRegex = Regex("""PRODUCT_NAME\s*=\s*"?([^";]+)"?;""")

        // First literal PRODUCT_NAME, used when no PBXProject name is found.
        var firstProductName: String? = null
        pbxproj.inputStream.bufferedReader().useLines { lines ->
          for (line in lines) {
            val pbxMatch = pbxProjectRegex.find(line)
            if (pbxMatch != null) {
              // The first PBXProject name ends the scan and takes priority over any PRODUCT_NAME
              // already seen.
              return@useLines pbxMatch.groupValues[1]
            }
            if (firstProductName == null) {
              val prodMatch = productNameRegex.find(line)
              // Values containing "$", such as build-setting references, are not taken as names.
              if (prodMatch != null && !prodMatch.groupValues[1].contains("$")) {
                firstProductName = prodMatch.groupValues[1]
              }
            }
          }
          return@useLines firstProductName
        }?.let {
          // A null result, or any exception while reading, falls through to the bundle's base
          // name. For example, Foo.xcodeproj gives "Foo".
          return it
        }
      } catch (_: Exception) {
      }
    }
    return xcodeProj.nameWithoutExtension
  }

  override fun extractPackageName(dir: VirtualFile): String? {
    val xcodeProj = findXcodeProj(dir) ?: return null
    val pbxproj = xcodeProj.findChild("project.pbxproj")
    if (pbxproj != null && pbxproj.exists()) {
      try {
        val regex = Regex("""PRODUCT_BUNDLE_IDENTIFIER\s*=\s*"?([^";]+)"?;""")
        pbxproj.inputStream.bufferedReader().useLines { lines ->
          for (line in lines) {
            val match = regex.find(line)
            // The first PRODUCT_BUNDLE_IDENTIFIER in the file wins. The value is taken up to a
            // quote or semicolon. Null is returned if there is no match or reading fails.
            if (match != null) return match.groupValues[1]
          }
        }
      } catch (_: Exception) {
      }
    }
    return null
  }

  /**
   * The getter builds a new SubagentExtensions each time it is read.
   */
  override val coderExtensions: SourceMigrationProfile.SubagentExtensions
    get() = SourceMigrationProfile.SubagentExtensions(
      setOf(ToolSetId.IMPORT_IOS_TOOLS),
      "For iOS, you MUST prioritize using `migrate_info_plist` to establish project identity and permissions, " +
      "`migrate_strings` to migrate all localized strings, and `migrate_xcassets` to migrate assets. " +
      "Use `query_asset_mappings` to look up generated Android resource IDs."
    )

  override val sourceAnalysisExtensions: SourceMigrationProfile.SubagentExtensions
    get() = SourceMigrationProfile.SubagentExtensions(
      setOf(ToolSetId.IMPORT_IOS_TOOLS),
      "For iOS, you MUST invoke `analyze_pbxproj` first to extract all Xcode product targets (distinguishing the main application from extensions, widgets, watch apps, and tests), bundle identifiers, deployment targets, Swift versions, linked frameworks, Swift Package Manager (SPM) / CocoaPods dependencies, and source files. " +
      "Use this structured output directly to scope your analysis and avoid redundant directory traversals."
    )
}
