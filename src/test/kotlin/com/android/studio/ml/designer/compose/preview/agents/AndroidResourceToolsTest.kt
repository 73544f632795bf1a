/*
 * Runs the locate_android_resources and resolve_resource tools through a ToolTestHost that offers
 * only those two tool sets, on a sample app written by writeSampleApp. paths() turns a JSON reply
 * into lists of project-relative paths keyed by kind, and accepts either plain strings or objects
 * with a path field. The tests cover default and requested resource kinds, errors for bad types
 * and files outside a module, resolution of a theme attribute in its day and night variants and of
 * colours through their references, and the proximity ranking of resource files.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.android.studio.ml.designer.compose.preview.agents.tools.ResourceItemData
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.agentsdk.trajectory.StepStatus
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AndroidResourceToolsTest {
  /**
   * The sample app is written before the host is returned, so every test starts on the same files.
   */
  private fun host() =
    ToolTestHost(AgentConfigurations.customAgent(toolSetIds = setOf(ToolSetId.LOCATE_ANDROID_RESOURCES, ToolSetId.RESOLVE_RESOURCE))).also(::writeSampleApp)

  /** The JSON's lists of paths by key, relative to the project. */
  private fun paths(host: ToolTestHost, json: String): Map<String, List<String>> =
    (Json.parseToJsonElement(json) as JsonObject).mapValues { (_, files) ->
      files.jsonArray.map { (if (it is JsonObject) it.jsonObject["path"]!! else it).jsonPrimitive.content.removePrefix(host.root.path + "/") }
    }

  @Test
  fun `locate_android_resources lists the manifest and the layout's module's resource files by kind`() =
    host().use { host ->
      val layout = host.file("app/src/main/res/layout/activity_main.xml").path
      // layoutXmlPath is given as an absolute path.
      val step = host.call("locate_android_resources", mapOf("layoutXmlPath" to layout))
      assertEquals(StepStatus.DONE, step.status)
      val res = "app/src/main/res"
      // With no resourceTypes, the manifest and the theme-related kinds are listed. Styles are
      // found only in the values folder's themes.xml.
      assertEquals(
        mapOf(
          "manifestFiles" to listOf("app/src/main/AndroidManifest.xml"),
          "themes" to listOf("$res/values/themes.xml", "$res/values-night/themes.xml"),
          "styles" to listOf("$res/values/themes.xml"),
          "colors" to listOf("$res/values/colors.xml"),
          "dimens" to listOf("$res/values/dimens.xml"),
          "attrs" to listOf("$res/values/attrs.xml"),
        ),
        paths(host, step.response.message!!),
      )
      // Plural and lower-case names are read as the type they name.
      val strings = host.call("locate_android_resources", mapOf("layoutXmlPath" to layout, "resourceTypes" to listOf("strings", "Layout")))
      // The manifest is listed whatever types are asked for, and strings and Layout are read as
      // their types.
      assertEquals(mapOf("manifestFiles" to listOf("app/src/main/AndroidManifest.xml"), "strings" to listOf("$res/values/strings.xml"), "layouts" to listOf("$res/layout/activity_main.xml")), paths(host, strings.response.message!!))
      val invalid = host.call("locate_android_resources", mapOf("layoutXmlPath" to layout, "resourceTypes" to listOf("COLOURS")))
      // An unknown type fails the call, and the message names the rejected value.
      assertEquals(ToolExecutionStatus.ERROR_OCCURRED, invalid.response.executionStatus)
      assertEquals(true, invalid.response.message!!.startsWith("Invalid resourceTypes provided: [COLOURS]."))
      // host.file with content writes a layout outside any module.
      val outside = host.call("locate_android_resources", mapOf("layoutXmlPath" to host.file("notes/layout.xml", "<x/>").path))
      assertEquals("Failed to find Module for layout file: ${host.root.path}/notes/layout.xml", outside.response.message)
    }

  @Test
  fun `resolve_resource gives a theme attribute's value in each theme variant, and a resource's value through its references`() =
    host().use { host ->
      val layout = host.file("app/src/main/res/layout/activity_main.xml").path
      // The references are a theme attribute, a colour that refers onward, and a colour that does
      // not exist.
      val step = host.call("resolve_resource", mapOf("references" to listOf("?attr/colorPrimary", "@color/card_text", "@color/missing"), "contextFile" to layout))
      assertEquals(StepStatus.DONE, step.status)
      // Results come back in the order of the references.
      val results = Json.parseToJsonElement(step.response.message!!).jsonObject["results"]!!.jsonArray.map { it.jsonObject }
      // values(i) maps each configuration label to its resolved value.
      fun values(i: Int) = results[i]["values"]!!.jsonArray.associate { it.jsonObject["configuration"]!!.jsonPrimitive.content to it.jsonObject["value"]!!.jsonPrimitive.content }
      val themes = "@style/Theme.Sample (app/src/main/res"
      // The theme is the app's, from the manifest: day and night variants give their own colour.
      assertEquals(
        mapOf("Theme: $themes/values/themes.xml), Config: default" to "#FF6200EE", "Theme: $themes/values-night/themes.xml), Config: night" to "#FF101040"),
        values(0),
      )
      // card_text is followed through its references to a single default value.
      assertEquals(mapOf("default (app/src/main/res/values/colors.xml)" to "#FF6200EE"), values(1))
      // An unknown resource gives no values and does not fail the call.
      assertEquals(emptyMap(), values(2))
      // A relative contextFile is resolved against the project, and a values file is refused in
      // that result's error.
      val notLayout = host.call("resolve_resource", mapOf("references" to listOf("@color/purple"), "contextFile" to "app/src/main/res/values/colors.xml"))
      assertEquals(
        "Context file is not a supported layout resource: ${host.root.path}/app/src/main/res/values/colors.xml",
        Json.parseToJsonElement(notLayout.response.message!!).jsonObject["results"]!!.jsonArray[0].jsonObject["error"]!!.jsonPrimitive.content,
      )
      // A contextFile that does not exist fails the whole call.
      assertEquals(ToolExecutionStatus.ERROR_OCCURRED, host.call("resolve_resource", mapOf("references" to listOf("@color/purple"), "contextFile" to "missing.xml")).response.executionStatus)
    }

  @Test
  fun `resource files rank by the folders they share with the layout, then by length, capped`() {
    // Against /a/b/c/layout.xml, the two files in /a/b/c share three folders, /a/b/d shares two,
    // /a/x/y one and /z none. c.xml comes before colors.xml because its path is shorter, and the
    // cap of 4 drops /z/colors.xml.
    val ranked = AndroidResourceLocator.rankAndCapByProximity(
      setOf("/z/colors.xml", "/a/x/y/colors.xml", "/a/b/d/colors.xml", "/a/b/c/colors.xml", "/a/b/c/c.xml").map { ResourceItemData(it, null) }.toSet(),
      "/a/b/c/layout.xml",
      maxItems = 4,
    )
    assertEquals(listOf("/a/b/c/c.xml", "/a/b/c/colors.xml", "/a/b/d/colors.xml", "/a/x/y/colors.xml"), ranked.map { it.path })
  }
}
