/*
 * Runs the project import tools through a ToolTestHost whose agent has only the named tool sets.
 * The first test covers the asset catalog migration and image generation tools, and the second
 * covers the React Native and Flutter dependency mappers. Both check the files the tools write and
 * the text they answer with.
 */
package com.android.studio.ml.npa

import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.ide.util.PropertiesComponent
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ImportProjectToolsTest {
  /**
   * Writes a 3×3 RGB PNG at file, creating its folders first.
   */
  private fun png(file: File) = file.apply { parentFile.mkdirs(); ImageIO.write(BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB), "png", this) }

  @Test
  fun `the import tools migrate an asset catalog that query_asset_mappings then finds, and generate_image saves a PNG of the asked size`() =
    ToolTestHost(AgentConfigurations.customAgent(toolSetIds = setOf(ToolSetId.IMPORT_IOS_TOOLS, ToolSetId.NPA_GENERATE_IMAGE))).use { host ->
      val catalog = host.file(".migration/import/source/Assets.xcassets")
      png(File(catalog, "Logo.imageset/logo@3x.png"))
      host.file(".migration/import/source/Assets.xcassets/Logo.imageset/Contents.json", """{"images": [{"idiom": "universal", "filename": "logo@3x.png", "scale": "3x"}]}""")
      // The first color has no appearance, so it is the light one; the second is for dark
      // luminosity. Its components come as a fraction, a hex string and an integer.
      host.file(
        ".migration/import/source/Assets.xcassets/Brand Blue.colorset/Contents.json",
        """{"colors": [{"color": {"components": {"red": "0.2", "green": "0x66", "blue": "204", "alpha": "1.000"}}},
          {"appearances": [{"appearance": "luminosity", "value": "dark"}], "color": {"components": {"red": "0", "green": "0", "blue": "0", "alpha": "1"}}}]}""",
      )
      val migrated = host.call("migrate_xcassets", mapOf("xcassetsPath" to catalog.path)).response.message!!
      assertContains(migrated, "\"logo\"")
      // The image at scale 3x lands in drawable-xxhdpi as logo.png.
      assertTrue(host.file("app/src/main/res/drawable-xxhdpi/logo.png").isFile)
      // 0.2 of 255 is 51 (0x33), 0x66 stays 0x66, 204 is 0xCC, and alpha 1.000 gives FF first, so
      // the light color is #FF3366CC; "Brand Blue" becomes brand_blue.
      assertContains(host.file("app/src/main/res/values/colors.xml").readText(), "<color name=\"brand_blue\">#FF3366CC</color>")
      // The dark appearance is written to values-night with its own value.
      assertContains(host.file("app/src/main/res/values-night/colors.xml").readText(), "<color name=\"brand_blue\">#FF000000</color>")
      // The migration's mappings can be queried afterwards: the catalog symbol Logo is found as
      // R.drawable.logo.
      assertContains(host.call("query_asset_mappings", mapOf("symbol" to "Logo")).response.message!!, "\"androidSymbolId\":\"R.drawable.logo\"")

      val args = mapOf("imageName" to "Hero Banner", "imageContentDescription" to "a red sunrise", "imageStyle" to "flat", "imageType" to "APP_RESOURCE", "imageWidth" to 64, "imageHeight" to 32)
      val path = host.call("generate_image", args).response.message!!
      // The name "Hero Banner" becomes hero_banner, and the tool answers with the saved file's
      // path.
      assertEquals(host.file("app/src/main/res/drawable/hero_banner.png").path, path)
      val image = ImageIO.read(File(path))
      assertEquals(64 to 32, image.width to image.height)
    }

  @Test
  fun `the dependency mappers recommend the mapped libraries of package json and pubspec, using the version catalog's aliases`() =
    ToolTestHost(AgentConfigurations.customAgent(toolSetIds = setOf(ToolSetId.IMPORT_REACT_NATIVE_TOOLS, ToolSetId.IMPORT_FLUTTER_TOOLS))).use { host ->
      host.file("gradle/libs.versions.toml", "[libraries]\nmy-retrofit = { module = \"com.squareup.retrofit2:retrofit\", version = \"2.9.0\" }\n")
      val packageJson = host.file("source/package.json", """{"dependencies": {"react-native": "0.76.0", "axios": "^1.7.0", "left-pad": "1.0.0"}}""")
      val rn = host.call("map_react_native_dependencies", mapOf("sourcePackageJsonPath" to packageJson.path)).response.message!!
      assertContains(rn, "\"versionCatalogAlias\": \"my-retrofit\"")
      assertContains(rn, "\"inVersionCatalog\": true")
      assertContains(rn, "Retrofit service interface")
      // left-pad may appear elsewhere in the answer, but not as an entry after the recommendations
      // key.
      assertFalse("left-pad\"," in rn.substringAfter("recommendedAndroidDependencies"))
      // A package.json path that does not exist is reported through the execution status.
      val missing = host.call("map_react_native_dependencies", mapOf("sourcePackageJsonPath" to "nowhere/package.json")).response
      assertEquals(ToolExecutionStatus.ERR_FILE_NOT_FOUND, missing.executionStatus)

      val pubspec = host.file("flutter/pubspec.yaml", "name: shop\ndependencies:\n  flutter:\n    sdk: flutter\n  http: ^1.2.0\n  dio: ^5.0.0\n  go_router: ^14.0.0\nflutter:\n  uses-material-design: true\n")
      val flutter = host.call("map_flutter_dependencies", mapOf("sourcePubspecYamlPath" to pubspec.path)).response.message!!
      // The Flutter answer holds a Navigation Compose artifact, a note that a client is replaced
      // with Ktor, and the same catalog alias.
      assertContains(flutter, "\"artifact\": \"navigation-compose\"")
      assertContains(flutter, "replaced with Ktor")
      assertContains(flutter, "\"versionCatalogAlias\": \"my-retrofit\"")
      // On a KMP target the network layer maps to Ktor's common client.
      PropertiesComponent.getInstance(host.project).setValue("GEMINI_MIGRATION_TARGET_PROJECT_TYPE", "KMP")
      assertContains(host.call("map_flutter_dependencies", mapOf("sourcePubspecYamlPath" to pubspec.path)).response.message!!, "\"artifact\": \"ktor-client-core\"")
    }
}
