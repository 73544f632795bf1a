/*
 * Tests how a source project for migration to Android is recognized and read.
 * MigrationProfileRegistry picks a profile from the files in a folder, each profile reads a
 * project name and package from its own metadata, and VersionCatalogReader resolves source
 * packages to Android dependencies. The folder helper writes each path with its text into a fresh
 * temp dir. The vfs helper makes those files visible to detection. Later tests show that a
 * project's stored source and target types override detection from its imported source folder, and
 * which migration skills a project gets.
 */
package com.android.studio.ml.npa

import com.android.studio.ml.ModelTestHost
import com.android.studio.ml.npa.import_.FlutterSourceMigrationProfile
import com.android.studio.ml.npa.import_.IosSourceMigrationProfile
import com.android.studio.ml.npa.import_.KmpTargetMigrationProfile
import com.android.studio.ml.npa.import_.MigrationProfileRegistry
import com.android.studio.ml.npa.import_.ReactNativeSourceMigrationProfile
import com.android.studio.ml.npa.tools.import_.common.PackageMapping
import com.android.studio.ml.npa.tools.import_.common.RawAndroidDep
import com.android.studio.ml.npa.tools.import_.common.VersionCatalogReader
import com.google.studiobot.agentsdk.skills.SkillProvider
import com.google.studiobot.agentsdk.skills.SkillRegistry
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ImportProjectDetectionTest {
  /**
   * Each call creates a new temp dir, so tests never share files; with no pairs it returns an
   * empty folder.
   */
  private fun folder(vararg files: Pair<String, String>): File =
    Files.createTempDirectory("source").toFile().also { root ->
      files.forEach { (path, text) -> File(root, path).apply { parentFile.mkdirs() }.writeText(text) }
    }

  /**
   * Uses refreshAndFindFileByPath because the files were written through java.io after the virtual
   * file system last looked.
   */
  private fun File.vfs(): VirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(path)!!

  @Test
  fun `an Xcode project is detected as iOS, with its name and bundle identifier as the package`() =
    ModelTestHost().use {
      // PRODUCT_NAME holds only $(TARGET_NAME), so the expected name MyApp matches the .xcodeproj
      // folder, and the bundle identifier line gives the package.
      val dir = folder("MyApp.xcodeproj/project.pbxproj" to "buildSettings = {\n  PRODUCT_BUNDLE_IDENTIFIER = com.acme.myapp;\n  PRODUCT_NAME = \"\$(TARGET_NAME)\";\n};\n").vfs()
      val profile = MigrationProfileRegistry.detectSourceMigrationProfile(dir)!!
      assertSame(IosSourceMigrationProfile, profile)
      assertEquals("iOS", profile.displayName)
      assertEquals("MyApp", profile.extractProjectName(dir))
      assertEquals("com.acme.myapp", profile.extractPackageName(dir))
      // An empty folder matches no profile and gives null.
      assertNull(MigrationProfileRegistry.detectSourceMigrationProfile(folder().vfs()))
    }

  @Test
  fun `by priority, a root Xcode project wins, a nested ios folder does not, and each profile reads its own metadata`() =
    ModelTestHost().use {
      val reactNativeApp = "{\"dependencies\": {\"react-native\": \"0.80.0\"}}"
      // This folder has both a React Native package.json and a root .xcodeproj, and iOS is
      // expected to win.
      val iosRoot = folder("package.json" to reactNativeApp, "Shop.xcodeproj/project.pbxproj" to "").vfs()
      assertSame(IosSourceMigrationProfile, MigrationProfileRegistry.detectSourceMigrationProfile(iosRoot))

      // An Xcode project under ios does not count as iOS here. The name and package come from the
      // expo block in app.json.
      val reactNative = folder("package.json" to reactNativeApp, "ios/Shop.xcodeproj/project.pbxproj" to "", "app.json" to "{\"expo\": {\"name\": \"Shop\", \"android\": {\"package\": \"com.acme.shop\"}}}").vfs()
      assertSame(ReactNativeSourceMigrationProfile, MigrationProfileRegistry.detectSourceMigrationProfile(reactNative))
      assertEquals("Shop" to "com.acme.shop", ReactNativeSourceMigrationProfile.extractProjectName(reactNative) to ReactNativeSourceMigrationProfile.extractPackageName(reactNative))

      // The root package.json only lists workspaces; the react-native dependency sits in
      // packages/mobile, and detection is expected to reach it.
      val monorepo = folder(
        "package.json" to "{\"name\": \"root\", \"private\": true, \"workspaces\": [\"packages/*\"]}",
        "packages/web/package.json" to "{\"name\": \"web\"}",
        "packages/mobile/package.json" to "{\"name\": \"@acme/mobile\", \"dependencies\": {\"react-native\": \"0.80.0\"}}",
      ).vfs()
      assertSame(ReactNativeSourceMigrationProfile, MigrationProfileRegistry.detectSourceMigrationProfile(monorepo))
      // The name is mobile, with the npm scope dropped, taken from the workspace that depends on
      // react-native.
      assertEquals("mobile", ReactNativeSourceMigrationProfile.extractProjectName(monorepo))

      // The Flutter app is one folder down in app. Of the three identifiers below, the package is
      // expected to come from the Gradle namespace.
      val flutter = folder(
        "app/pubspec.yaml" to "name: todo_list\ndependencies:\n  flutter:\n    sdk: flutter\n",
        "app/ios/Runner.xcodeproj/project.pbxproj" to "PRODUCT_BUNDLE_IDENTIFIER = com.acme.todo.ios;\n",
        "app/android/app/build.gradle.kts" to "android {\n  namespace = \"com.acme.todo\"\n  defaultConfig { applicationId = \"com.acme.todo.app\" }\n}\n",
      ).vfs()
      assertSame(FlutterSourceMigrationProfile, MigrationProfileRegistry.detectSourceMigrationProfile(flutter))
      assertEquals("todo_list" to "com.acme.todo", FlutterSourceMigrationProfile.extractProjectName(flutter) to FlutterSourceMigrationProfile.extractPackageName(flutter))
    }

  @Test
  fun `a project's stored types come before its imported source, and a KMP target maps dependencies to KMP ones`() =
    ModelTestHost().use { test ->
      val project = test.host.project
      // A pubspec.yaml in the project's imported source folder is enough for Flutter to be
      // detected while no type is stored.
      File(project.basePath, ".migration/import/source/pubspec.yaml").apply { parentFile.mkdirs() }.writeText("name: app\ndependencies:\n")
      // detectMigrationProfiles returns a source and target pair; only the source is checked here.
      assertSame(FlutterSourceMigrationProfile, MigrationProfileRegistry.detectMigrationProfiles(project).first)
      // Without a stored target type, the project is not a KMP target.
      assertTrue(!VersionCatalogReader.isKmpTarget(project))

      // The stored types take over from the Flutter source that is still on disk.
      PropertiesComponent.getInstance(project).setValue("GEMINI_MIGRATION_SOURCE_PROJECT_TYPE", "IOS")
      PropertiesComponent.getInstance(project).setValue("GEMINI_MIGRATION_TARGET_PROJECT_TYPE", "KMP")
      assertEquals(IosSourceMigrationProfile to KmpTargetMigrationProfile, MigrationProfileRegistry.detectMigrationProfiles(project))
      assertTrue(VersionCatalogReader.isKmpTarget(project))

      val mappings = mapOf(
        "axios" to PackageMapping("axios", listOf(RawAndroidDep("com.squareup.retrofit2", "retrofit", "retrofit", "2.11.0")), "Use Retrofit", listOf(RawAndroidDep("io.ktor", "ktor-client-core", "ktor-client-core", "3.0.0")), "Use Ktor"),
        "lodash" to PackageMapping("lodash", suggestion = "Use the Kotlin standard library"),
      )
      // With isKmpTarget true, axios resolves to its KMP list, Ktor, not its Android one. lodash
      // adds only a suggestion, and left-pad, which has no mapping, adds nothing.
      val (deps, tips) = VersionCatalogReader.resolveDependencies(listOf("axios", "lodash", "left-pad"), mappings, null, isKmpTarget = true)
      assertEquals(listOf("io.ktor:ktor-client-core"), deps.map { "${it.group}:${it.artifact}" })
      // Tips follow input order, and axios contributes its KMP suggestion.
      assertEquals(listOf("Use Ktor", "Use the Kotlin standard library"), tips)
    }

  @Test
  fun `a migration project gets the common skills and its source's, which agents may read, other projects none`() =
    ModelTestHost().use { test ->
      val project = test.host.project
      // Keeps only skills whose names contain migration or start with react-native, and reads the
      // registry anew on each call.
      val skills = { runBlocking { SkillRegistry.getInstance(project).getAllSkillInstances() }.filter { "migration" in it.frontmatter.name || it.frontmatter.name.startsWith("react-native") } }
      // With no imported source and no stored type, the project gets none of these skills.
      assertEquals(emptyList(), skills())

      File(project.basePath, ".migration/import/source/pubspec.yaml").apply { parentFile.mkdirs() }.writeText("name: app\ndependencies:\n")
      // Imported source alone brings only the common meta-migration skill; the Flutter source adds
      // nothing of its own here.
      assertEquals(listOf("meta-migration"), skills().map { it.frontmatter.name })

      // A stored React Native type adds its two skills after the common one.
      PropertiesComponent.getInstance(project).setValue("GEMINI_MIGRATION_SOURCE_PROJECT_TYPE", "REACT_NATIVE")
      val reactNative = skills()
      assertEquals(listOf("meta-migration", "react-native-to-android-tsx-transpilation", "react-native-to-android-ui-widgets"), reactNative.map { it.frontmatter.name })
      val location = reactNative.last().location
      // The skill's own file counts as a bundled skills file.
      assertTrue(SkillProvider.isBundledSkillsFile(location.toString()))
      // The skills.list file beside the skill's folder does not count.
      assertTrue(!SkillProvider.isBundledSkillsFile(location.parent.resolveSibling("skills.list").toString()))
      // A path that climbs out of the skill's folder with .. does not count either.
      assertTrue(!SkillProvider.isBundledSkillsFile(location.resolveSibling("../../../uiToolsSkills2/react_native/x/SKILL.md").toString()))
    }

  @Test
  fun `the version catalog is read in its three forms, and a dependency already in it keeps its alias`() {
    // The commented-out entry must be skipped. The other three cover the table form with
    // version.ref, the plain string form, and the group and name form.
    val target = folder(
      "gradle/libs.versions.toml" to """
        [libraries]
        # retrofit-old = "com.example:old:1.0"
        retrofit = { module = "com.squareup.retrofit2:retrofit", version.ref = "retrofit" }
        coil = "io.coil-kt:coil-compose:2.7.0"
        room = { group = "androidx.room", name = "room-runtime", version = "2.6.1" }
      """.trimIndent()
    )
    // load takes the project root and reads gradle/libs.versions.toml under it; an empty folder
    // gives null, as the last assert shows.
    val catalog = VersionCatalogReader.load(target.path)!!
    assertEquals(
      mapOf("com.squareup.retrofit2:retrofit" to "retrofit", "io.coil-kt:coil-compose" to "coil", "androidx.room:room-runtime" to "room"),
      catalog.dependencies.mapValues { it.value.alias },
    )
    // Retrofit is already in the catalog under the alias retrofit, so that alias replaces the
    // mapping's squareup-retrofit. okhttp is not in the catalog.
    val mapping = PackageMapping("axios", listOf(RawAndroidDep("com.squareup.retrofit2", "retrofit", "squareup-retrofit", "2.11.0"), RawAndroidDep("com.squareup.okhttp3", "okhttp", "okhttp", "4.12.0")))
    val (deps, _) = VersionCatalogReader.resolveDependencies(listOf("axios"), mapOf("axios" to mapping), catalog)
    // okhttp keeps its own alias and is flagged as not in the catalog.
    assertEquals(listOf("retrofit" to true, "okhttp" to false), deps.map { it.versionCatalogAlias to it.inVersionCatalog })
    assertNull(VersionCatalogReader.load(folder().path))
  }
}
