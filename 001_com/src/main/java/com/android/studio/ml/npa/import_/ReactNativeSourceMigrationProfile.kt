/*
 * Decides whether a directory holds a React Native or Expo project, then reads its display name
 * and application id from Android, Expo and npm metadata files. Detection and both extractors
 * share findReactNativeSubpackage, so a workspace root whose mobile app sits in a subpackage is
 * handled like a plain app. Each extractor first picks a directory search order: the root before
 * the subpackage, unless the root looks like a workspace. It then tries its sources in a fixed
 * priority and returns the first usable value. Read or parse errors are swallowed per file, so the
 * next source is tried.
 */
package com.android.studio.ml.npa.import_

import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.npa.import_.SourceMigrationProfile.SubagentExtensions
import com.android.studio.ml.npa.tools.ReactNativeWorkspaceUtils
import com.android.tools.idea.gemini.SourceProjectType
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

/**
 * Stateless singleton: every call reads the virtual file system again, so results always reflect
 * the current file contents and nothing is cached between calls.
 */
@StabilityInferred(parameters = 1)
object ReactNativeSourceMigrationProfile : SourceMigrationProfile {
  override val projectType: SourceProjectType = SourceProjectType.REACT_NATIVE
  override val displayName: String = "React Native"
  override val description: String = "React, React Native, and other JS APIs"
  override val frameworkNames: String = "React, React Native, and other JS APIs"
  override val skills: List<MigrationSkillCategory> = listOf(MigrationSkillCategory.REACT_NATIVE)

  /**
   * A root package.json is required: without it the result is false even if app.json exists. An
   * Expo config file alone is then enough. Otherwise the raw text is searched for the quoted
   * strings, so a quoted "expo" anywhere in the file, not only under dependencies, counts as a
   * match.
   */
  override fun isMatch(dir: VirtualFile): Boolean {
    if (dir.findChild("package.json") == null) {
      return false
    }
    if (ReactNativeWorkspaceUtils.EXPO_CONFIG_FILENAMES.any { dir.findChild(it) != null }) {
      return true
    }
    try {
      // The non-null assertion relies on the check at the top. Any read failure, including the
      // file vanishing in between, lands in the catch block and gives false.
      val content = VfsUtilCore.loadText(dir.findChild("package.json")!!)
      if (content.contains("\"react-native\"") || content.contains("\"expo\"")) {
        return true
      }
      // Subpackages are only scanned when the root package.json names neither framework, so a
      // workspace root is accepted only if some subpackage qualifies.
      if (ReactNativeWorkspaceUtils.isMonorepo(dir, content)) {
        return findReactNativeSubpackage(dir) != null
      }
    } catch (e: Exception) {
      // Ignore
    }
    return false
  }

  /**
   * Keeps subpackages whose package.json mentions react-native or expo, or that hold an Expo
   * config file. Subpackages without a package.json, or whose file cannot be read, are dropped.
   * Returns null when none qualify.
   */
  internal fun findReactNativeSubpackage(dir: VirtualFile): VirtualFile? {
    val subpackages = ReactNativeWorkspaceUtils.findSubpackageDirectories(dir)
    val candidates =
      subpackages.filter { sub ->
        val pkg = sub.findChild("package.json") ?: return@filter false
        try {
          val content = VfsUtilCore.loadText(pkg)
          content.contains("\"react-native\"") ||
            content.contains("\"expo\"") ||
            ReactNativeWorkspaceUtils.EXPO_CONFIG_FILENAMES.any { sub.findChild(it) != null }
        } catch (e: Exception) {
          false
        }
      }

    if (candidates.isEmpty()) return null

    // Preference: a name containing "mobile" or "app", ignoring case, then one with an android
    // folder, then the first candidate in listing order. For candidates web, mobile-client and
    // server-rn, mobile-client wins. Note that "webapp" also matches on "app".
    return candidates.find { it.name.contains("mobile", ignoreCase = true) || it.name.contains("app", ignoreCase = true) }
      ?: candidates.find { it.findFileByRelativePath("android") != null } ?: candidates.first()
  }

  /**
   * Tries strings.xml app_name, then app.json name, then package.json name. Each source is checked
   * across all search dirs before the next source is tried, so a strings.xml in the second dir
   * beats an app.json in the first.
   */
  override fun extractProjectName(dir: VirtualFile): String? {
    val subpackageDir = findReactNativeSubpackage(dir)

    // Check if this is a bare/Expo React Native application project rather than a monorepo workspace
    val isBareOrExpoApp = dir.findChild("android") != null ||
        dir.findChild("app.json") != null ||
        dir.findChild("package.json")?.let { packageJson ->
          try {
            val content = VfsUtilCore.loadText(packageJson)
            (content.contains("\"react-native\"") || content.contains("\"expo\"")) && !content.contains("\"workspaces\"")
          } catch (e: Exception) {
            false
          }
        } == true

    // The subpackage goes first only when the root is not itself an app. That holds when the root
    // has no android folder and no app.json, and its package.json either lacks both framework
    // strings or also contains "workspaces". Example: a Yarn workspace root gives [subpackage,
    // root]; a bare app gives [root] or [root, subpackage].
    val searchDirs = if (!isBareOrExpoApp && subpackageDir != null) {
      listOfNotNull(subpackageDir, dir)
    } else {
      listOfNotNull(dir, subpackageDir)
    }

    // 1. Check Android strings.xml
    for (targetDir in searchDirs) {
      // Only the conventional single-module React Native Android layout is checked; other resource
      // folders or flavors are not consulted.
      val stringsXml = targetDir.findFileByRelativePath("android/app/src/main/res/values/strings.xml")
      if (stringsXml != null && stringsXml.exists()) {
        try {
          val content = VfsUtilCore.loadText(stringsXml)
          // Pattern: <string name="app_name">...</string>
          val regex = "<string name=\"app_name\">(.*?)</string>".toRegex()
          // Takes only the first match, and the tag must appear exactly in this form: an extra
          // attribute before the closing bracket means no match. An empty or blank result is
          // discarded by cleanPackageOrAppName, and the loop moves on to the next dir.
          regex.find(content)?.let { matchResult ->
            cleanPackageOrAppName(matchResult.groupValues[1])?.let { return it }
          }
        } catch (e: Exception) {
          // Ignore
        }
      }
    }

    // 2. Check app.json
    for (targetDir in searchDirs) {
      val appJson = targetDir.findChild("app.json")
      if (appJson != null && appJson.exists()) {
        try {
          val content = VfsUtilCore.loadText(appJson)
          // A top-level value that is not a JSON object throws here and is swallowed, so the next
          // dir is tried.
          val json = JsonParser.parseString(content).asJsonObject
          // Expo projects usually nest config under "expo"; without that wrapper the top-level
          // object is read directly.
          val expoConfig = if (json.has("expo") && json["expo"].isJsonObject) {
            json["expo"].asJsonObject
          } else {
            json
          }
          if (expoConfig.has("name") && expoConfig["name"].isJsonPrimitive) {
            cleanPackageOrAppName(expoConfig["name"].asString)?.let { return it }
          }
        } catch (e: Exception) {
          // Ignore
        }
      }
    }

    // 3. Fallback to package.json name field (handles @org/name formatting and ignored "root")
    for (targetDir in searchDirs) {
      val packageJson = targetDir.findChild("package.json")
      if (packageJson != null && packageJson.exists()) {
        try {
          val content = VfsUtilCore.loadText(packageJson)
          val json = JsonParser.parseString(content).asJsonObject
          if (json.has("name") && json["name"].isJsonPrimitive) {
            val rawName = json["name"].asString
            // "root" is skipped, as a placeholder name a workspace root may carry, so the search
            // continues to the subpackage's package.json.
            if (rawName != "root") {
              cleanPackageOrAppName(rawName)?.let { return it }
            }
          }
        } catch (e: Exception) {
          // Ignore
        }
      }
    }

    return null
  }

  private fun cleanPackageOrAppName(name: String): String? {
    var trimmed = name.trim()
    if (trimmed.startsWith("@") && trimmed.contains("/")) {
      trimmed = trimmed.substringAfter("/").trim()
    }
    return trimmed.ifEmpty { null }
  }

  /**
   * Priority is Gradle applicationId, then the manifest package attribute, then the app.json ids.
   * As with names, each source is checked across all search dirs before falling to the next.
   * Values are returned exactly as captured, without trimming or cleaning.
   */
  override fun extractPackageName(dir: VirtualFile): String? {
    val subpackageDir = findReactNativeSubpackage(dir)

    // Check if this is a bare/Expo React Native application project rather than a monorepo workspace
    val isBareOrExpoApp = dir.findChild("android") != null ||
        dir.findChild("app.json") != null ||
        dir.findChild("package.json")?.let { packageJson ->
          try {
            val content = VfsUtilCore.loadText(packageJson)
            (content.contains("\"react-native\"") || content.contains("\"expo\"")) && !content.contains("\"workspaces\"")
          } catch (e: Exception) {
            false
          }
        } == true

    val searchDirs = if (!isBareOrExpoApp && subpackageDir != null) {
      listOfNotNull(subpackageDir, dir)
    } else {
      listOfNotNull(dir, subpackageDir)
    }

    // 1. Check Android build.gradle(.kts)
    for (targetDir in searchDirs) {
      // When both Groovy and Kotlin build files exist, only the Groovy one is read.
      val buildGradle = targetDir.findFileByRelativePath("android/app/build.gradle")
        ?: targetDir.findFileByRelativePath("android/app/build.gradle.kts")
      if (buildGradle != null && buildGradle.exists()) {
        try {
          val content = VfsUtilCore.loadText(buildGradle)
          // The assignment form (applicationId = "com.example.app", used by Kotlin DSL and newer
          // Groovy) is tried first. The space-separated Groovy form (applicationId
          // 'com.example.app') comes next. Either way the first textual occurrence wins, whichever
          // block it sits in.
          val assignmentRegex = "applicationId\\s*=\\s*[\"']([^\"']+)[\"']".toRegex()
          assignmentRegex.find(content)?.let { return it.groupValues[1] }
          val directiveRegex = "applicationId\\s+[\"']([^\"']+)[\"']".toRegex()
          directiveRegex.find(content)?.let { return it.groupValues[1] }
        } catch (e: Exception) {
          // Ignore
        }
      }
    }

    // 2. Check Android Manifest
    for (targetDir in searchDirs) {
      val manifest = targetDir.findFileByRelativePath("android/app/src/main/AndroidManifest.xml")
      if (manifest != null && manifest.exists()) {
        try {
          val content = VfsUtilCore.loadText(manifest)
          // Matches the first package="..." anywhere in the manifest text. Newer projects often
          // omit this attribute, in which case the app.json step is reached.
          val regex = "package=\"([^\"]+)\"".toRegex()
          regex.find(content)?.let { matchResult ->
            return matchResult.groupValues[1]
          }
        } catch (e: Exception) {
          // Ignore
        }
      }
    }

    // 3. Check Expo app.json
    for (targetDir in searchDirs) {
      val appJson = targetDir.findChild("app.json")
      if (appJson != null && appJson.exists()) {
        try {
          val content = VfsUtilCore.loadText(appJson)
          val json = JsonParser.parseString(content).asJsonObject
          // Same unwrapping as in extractProjectName, so the lookups below work for wrapped and
          // unwrapped app.json alike.
          val expoConfig = if (json.has("expo") && json["expo"].isJsonObject) {
            json["expo"].asJsonObject
          } else {
            json
          }
          // Order: android.package, ios.bundleIdentifier, then flat package and bundleIdentifier
          // keys on the config object, then on the top-level object. The top-level checks differ
          // only when an "expo" wrapper was found. Example:
          // {"expo":{"ios":{"bundleIdentifier":"com.a"}},"package":"com.b"} returns com.a.
          if (expoConfig.has("android") && expoConfig["android"].isJsonObject) {
            val android = expoConfig["android"].asJsonObject
            if (android.has("package") && android["package"].isJsonPrimitive) {
              return android["package"].asString
            }
          }
          if (expoConfig.has("ios") && expoConfig["ios"].isJsonObject) {
            val ios = expoConfig["ios"].asJsonObject
            if (ios.has("bundleIdentifier") && ios["bundleIdentifier"].isJsonPrimitive) {
              return ios["bundleIdentifier"].asString
            }
          }
          if (expoConfig.has("package") && expoConfig["package"].isJsonPrimitive) {
            return expoConfig["package"].asString
          }
          if (expoConfig.has("bundleIdentifier") && expoConfig["bundleIdentifier"].isJsonPrimitive) {
            return expoConfig["bundleIdentifier"].asString
          }
          if (json.has("package") && json["package"].isJsonPrimitive) {
            return json["package"].asString
          }
          if (json.has("bundleIdentifier") && json["bundleIdentifier"].isJsonPrimitive) {
            return json["bundleIdentifier"].asString
          }
        } catch (e: Exception) {
          // Ignore
        }
      }
    }

    return null
  }

  /**
   * Explicitly keeps the interface's inherited value unchanged.
   */
  override val rootSkillName: String
    get() = super.rootSkillName

  /**
   * Each access builds a new SubagentExtensions pairing the React Native tool set with coder
   * instructions. These require the dependency-mapping tool before build files are written, and
   * the asset tool during implementation.
   */
  override val coderExtensions: SubagentExtensions get() {
    return SubagentExtensions(
      setOf(ToolSetId.IMPORT_REACT_NATIVE_TOOLS),
      "For React Native, inspect `package.json` to understand the project dependencies. " +
        "In monorepo projects (e.g. Yarn workspaces, Lerna, pnpm), locate the primary mobile package " +
        "(e.g. `packages/app-mobile/package.json` or `apps/<mobile-app>/package.json`). " +
        "You MUST call `map_react_native_dependencies` on `<project_root>/.migration/import/source/package.json` " +
        "(or the mobile subpackage's `package.json`) with `targetProjectPath` set to `<project_root>` " +
        "to get recommended Android/Compose Gradle dependencies and architectural guidelines " +
        "before writing build files. Do NOT bypass this tool by only reading `package.json`. " +
        "To inspect path aliases, read `tsconfig.json` or `jsconfig.json`.\n" +
        "When migrating React Native UI screens, consult the `react-native-to-android-tsx-transpilation` and `react-native-to-android-ui-widgets` skills.\n" +
        "When migrating screens that use `react-native-webview` or render Markdown/rich documents, follow the `react-native-to-android-ui-widgets` skill: " +
        "retain `AndroidView { context -> WebView(context) }` or use an AST-based Markdown library rather than writing a handwritten regex parser in Compose.\n" +
        "Use `migrate_react_native_assets` to migrate assets if applicable, passing the source project root `<project_root>/.migration/import/source` " +
        "(which automatically discovers brand assets and workspace mobile resources).\n" +
        "When configuring Gradle plugins and dependencies, use standard stable Maven coordinates from Google Maven and Maven Central. " +
        "Never attempt to query local filesystem prebuilts or search disk for repository definitions.\n" +
        "If a Gradle sync error occurs, verify the version coordinate in `gradle/libs.versions.toml` directly and do not enter repetitive search loops.",
    )
  }

  /**
   * Planner instructions allow dependency lookup but defer asset migration to the implementation
   * phase.
   */
  override val plannerExtensions: SubagentExtensions get() {
    return SubagentExtensions(
      setOf(ToolSetId.IMPORT_REACT_NATIVE_TOOLS),
      "For React Native, you MUST call `map_react_native_dependencies` on " +
        "`<project_root>/.migration/import/source/package.json` (or the mobile subpackage's `package.json`) " +
        "with `targetProjectPath` set to `<project_root>` to look up recommended Android and Jetpack Compose " +
        "dependencies when planning data and network tasks. " +
        "Do NOT call `migrate_react_native_assets` during planning; asset migration is executed later " +
        "during Phase 2 feature implementation.\n" +
        "When planning features that use `react-native-webview` or Markdown rendering, plan for " +
        "`AndroidView(factory = { WebView(...) })` or an AST-based Compose Markdown library with table " +
        "support per `react-native-to-android-ui-widgets`, explicitly forbidding custom regex parsers.",
    )
  }

  /**
   * Source-analysis instructions restrict output to detected source libraries, telling the agent
   * to ignore the tool's Android recommendations.
   */
  override val sourceAnalysisExtensions: SubagentExtensions get() {
    return SubagentExtensions(
      setOf(ToolSetId.IMPORT_REACT_NATIVE_TOOLS),
      "For React Native, you MUST call `map_react_native_dependencies` on " +
        "`<project_root>/.migration/import/source/package.json` (or the primary mobile subpackage's " +
        "`package.json` in monorepos) to identify `detectedReactNativeDependencies` for the Source " +
        "Dependencies & Capabilities Inventory in the Feature Specification. " +
        "Do NOT bypass this tool by only reading `package.json`. " +
        "Use ONLY the detected source React Native libraries—ignore `recommendedAndroidDependencies` " +
        "and `architecturalSuggestions` and do NOT prescribe target Android libraries in " +
        "`feature_specification.md`. " +
        "Native host directories inside `<project_root>/.migration/import/source/android` and " +
        "`<project_root>/.migration/import/source/ios` are part of the source project and may be " +
        "inspected for app metadata or native modules. " +
        "Do NOT call `migrate_react_native_assets` during source analysis; asset migration is executed " +
        "later during Phase 2 feature implementation.",
    )
  }

  /**
   * The critic gets the tool set only; the other constructor parameter keeps its default, so no
   * extra instruction text is added.
   */
  override val criticExtensions: SubagentExtensions get() {
    return SubagentExtensions(
      setOf(ToolSetId.IMPORT_REACT_NATIVE_TOOLS),
    )
  }
}
