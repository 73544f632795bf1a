package com.android.studio.ml.npa.import_

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.idea.gemini.SourceProjectType
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

@StabilityInferred(parameters = 1)
object FlutterSourceMigrationProfile : SourceMigrationProfile {
  override val displayName = "Flutter"

  override val description = "Dart, Flutter, and cross-platform Flutter plugin APIs"

  override val projectType = SourceProjectType.FLUTTER

  override val frameworkNames = "Dart, Flutter, and cross-platform Flutter plugins"

  override val skills: List<MigrationSkillCategory> = listOf(MigrationSkillCategory.FLUTTER)

  override fun isMatch(dir: VirtualFile): Boolean {
    return findFlutterRoot(dir) != null
  }

  /**
   * Extracts the application name. It parses the `name` key of pubspec.yaml in the Flutter root, but falls back
   * to the app name from strings.xml if not found.
   */
  override fun extractProjectName(dir: VirtualFile): String? {
    // Falls back to dir itself when no root is found, so extraction still tries the given
    // directory.
    val flutterRoot = findFlutterRoot(dir) ?: dir

    // Prioritize the `name` key in pubspec.yaml for Flutter projects.
    val pubspecYaml = flutterRoot.findChild("pubspec.yaml")
    if (pubspecYaml != null && pubspecYaml.exists()) {
      try {
        val content = VfsUtilCore.loadText(pubspecYaml)
        // MULTILINE anchors ^ at each line start, so only a top-level, unindented name key is
        // taken; names with characters outside letters, digits and underscore stop the capture
        // early.
        val match = PUBSPEC_NAME_REGEX.find(content)
        if (match != null) {
          return match.groupValues[1]
        }
      } catch (e: Exception) {
        // Ignore pubspec.yaml parse exceptions
      }
    }

    // When the root is dir itself, the second lookup would repeat the first, so it is skipped.
    return NativeProjectMetadataExtractor.extractAppNameFromStringsXml(flutterRoot)
      ?: if (flutterRoot != dir) {
        NativeProjectMetadataExtractor.extractAppNameFromStringsXml(dir)
      } else {
        null
      }
  }

  override fun extractPackageName(dir: VirtualFile): String? {
    val flutterRoot = findFlutterRoot(dir) ?: dir

    // First non-null wins: Gradle, then manifest, then the iOS bundle id, checked in the root
    // before dir.
    return NativeProjectMetadataExtractor.extractPackageNameFromGradle(flutterRoot)
      ?: NativeProjectMetadataExtractor.extractPackageNameFromManifest(flutterRoot)
      ?: NativeProjectMetadataExtractor.extractBundleIdentifierFromPbxproj(flutterRoot)
      ?: if (flutterRoot != dir) {
        NativeProjectMetadataExtractor.extractPackageNameFromGradle(dir)
          ?: NativeProjectMetadataExtractor.extractPackageNameFromManifest(dir)
          ?: NativeProjectMetadataExtractor.extractBundleIdentifierFromPbxproj(dir)
      } else {
        null
      }
  }

  private fun isFlutterSdk(dir: VirtualFile): Boolean {
    // Walks every ancestor, so any directory anywhere below an SDK root counts as SDK.
    var current: VirtualFile? = dir
    while (current != null) {
      if (isFlutterSdkRoot(current)) {
        return true
      }
      current = current.parent
    }
    return false
  }

  private fun isFlutterSdkRoot(dir: VirtualFile): Boolean {
    val hasFlutterBin = dir.findFileByRelativePath("bin/flutter") != null ||
      dir.findFileByRelativePath("bin/flutter.bat") != null
    val hasSdkMarkers = dir.findFileByRelativePath("bin/cache") != null ||
      dir.findFileByRelativePath("bin/internal") != null ||
      dir.findFileByRelativePath("version") != null
    // Both a flutter launcher and an SDK marker are required, so a project with its own
    // bin/flutter script alone is not taken for an SDK.
    return hasFlutterBin && hasSdkMarkers
  }

  /**
   * Order matters: the SDK check runs first so a directory inside a Flutter SDK never matches,
   * even if it holds a pubspec.
   */
  private fun findFlutterRoot(dir: VirtualFile): VirtualFile? {
    // Never match anything inside a Flutter SDK
    if (isFlutterSdk(dir)) return null

    // Check if we are directly in a Flutter project
    if (isDirectMatch(dir)) return dir

    // Search is at most two levels deep, depth-first per child, so the first match in child order
    // wins over a deeper-but-earlier candidate elsewhere.
    val children = dir.children?.filter { it.isDirectory && !isFlutterSdk(it) } ?: emptyList()

    // Check each child, then that child's own children, before moving on
    for (child in children) {
      if (isDirectMatch(child)) {
        return child
      }
      val grandChildren = child.children?.filter { it.isDirectory && !isFlutterSdk(it) } ?: emptyList()
      for (grandChild in grandChildren) {
        if (isDirectMatch(grandChild)) {
          return grandChild
        }
      }
    }

    return null
  }

  /**
   * Checks if a given [dir] is a root of a Flutter project directly, without searching recursively.
   *
   * @param dir the directory to check.
   * @return true if [dir] looks like a Flutter project root.
   */
  private fun isDirectMatch(dir: VirtualFile): Boolean {
    // Check for pubspec.yaml with flutter sdk definition
    val pubspecYaml = dir.findChild("pubspec.yaml")
    if (pubspecYaml != null && pubspecYaml.exists()) {
      try {
        val content = VfsUtilCore.loadText(pubspecYaml)
        // Loose substring checks: any pubspec with a dependencies section matches, including plain
        // Dart packages.
        if (content.contains("sdk: flutter") || content.contains("flutter:") || content.contains("dependencies:")) {
          return true
        }
      } catch (e: Exception) {
        // Ignore parsing errors
      }
    }
    // Fallback check: dir/lib/main.dart
    return dir.findChild("lib")?.findChild("main.dart") != null
  }

  /**
   * Coder also gets the Flutter prompt addendum; analysis and critic get only the extra tool set.
   */
  override val coderExtensions: SourceMigrationProfile.SubagentExtensions
    get() = SourceMigrationProfile.SubagentExtensions(
      toolSetIds = setOf(ToolSetId.IMPORT_FLUTTER_TOOLS),
      additionalInstructions = FLUTTER_CODER_PROMPT,
    )

  override val sourceAnalysisExtensions: SourceMigrationProfile.SubagentExtensions
    get() = SourceMigrationProfile.SubagentExtensions(
      toolSetIds = setOf(ToolSetId.IMPORT_FLUTTER_TOOLS),
    )

  override val criticExtensions: SourceMigrationProfile.SubagentExtensions
    get() = SourceMigrationProfile.SubagentExtensions(
      toolSetIds = setOf(ToolSetId.IMPORT_FLUTTER_TOOLS),
    )

  private val PUBSPEC_NAME_REGEX = Regex("^name:\\s*([a-zA-Z0-9_]+)", RegexOption.MULTILINE)

  /**
   * Names tools the coder must call; they are expected to be in the Flutter tool set added above.
   */
  private const val FLUTTER_CODER_PROMPT = "For Flutter, you MUST also call `resolve_dart_package_aliases` and `map_flutter_dependencies` to understand the project anatomy.\n" +
                                           "When migrating Flutter UI screens, call `transpile_dart_layout_to_compose` on the target Dart Widget file first to generate a compilable Compose draft, then refine it.\n" +
                                           "Use `migrate_flutter_assets` to migrate assets and localizations if applicable."
}
