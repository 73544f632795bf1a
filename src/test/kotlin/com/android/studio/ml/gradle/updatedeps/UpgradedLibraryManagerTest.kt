/*
 * Tests UpgradedLibraryManager, which collects library upgrades into groups and works out what
 * else they change. addLibrary adds an upgrade and returns its entry.
 * resolveTransitiveDependencies then reads the POMs of each upgrade's starting and target versions
 * from a Maven repository and compares them with the catalog text. Results are read back through
 * the groups, each library's indirectDependencies, and getIncludedLibraries, which honours each
 * group's included flag. The last test calls the release_notes tool, which reads an HTML release
 * page from such a repository.
 */
package com.android.studio.ml.gradle.updatedeps

import com.android.ide.common.repository.GoogleMavenRepository
import com.android.tools.lint.client.api.LintClient
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.agents.AgentConfigurations
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import com.google.studiobot.datamodel.tools.ToolSetId
import com.intellij.idea.StandinMavenRepositoryServer
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.FakePsiElement
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class UpgradedLibraryManagerTest {
  private val repo: File = Files.createTempDirectory("maven").toFile()

  /**
   * Writes text at a path under the repository, creating parent directories first.
   */
  private fun file(path: String, text: String) = File(repo, path).apply { parentFile.mkdirs(); writeText(text) }

  /**
   * Writes a group-index.xml for the group and a POM for group:artifact:version. With managed set,
   * the dependencies go under dependencyManagement as in a BOM; otherwise they are direct
   * dependencies.
   */
  private fun pom(group: String, artifact: String, version: String, dependencies: String, managed: Boolean = false) {
    val deps = "<dependencies>$dependencies</dependencies>"
    file("${group.replace('.', '/')}/group-index.xml", "<$group/>")
    file(
      "${group.replace('.', '/')}/$artifact/$version/$artifact-$version.pom",
      "<project>${if (managed) "<dependencyManagement>$deps</dependencyManagement>" else deps}</project>",
    )
  }

  /**
   * Builds a dependency element from group:artifact:version, adding a scope element only when a
   * scope is given. For example, junit:junit:4.12 with test gets scope test.
   */
  private fun dep(coordinates: String, scope: String? = null): String {
    val (g, a, v) = coordinates.split(':')
    return "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version>${scope?.let { "<scope>$it</scope>" } ?: ""}</dependency>"
  }

  /**
   * An element with no parent, used as the element argument of addLibrary.
   */
  private fun element(): PsiElement = object : FakePsiElement() { override fun getParent(): PsiElement? = null }

  @Test
  fun `a BOM pulls in only the catalog's unversioned entries, a library its changed compile dependencies as indirect ones`() {
    // The BOM also manages the marker artifact of com.example.plugin, so a catalog plugin without
    // a version can be matched to it.
    val bomDeps = listOf("androidx.compose.ui:ui", "androidx.compose.material:material", "com.example.plugin:com.example.plugin.gradle.plugin")
    // Both BOM versions manage the same three artifacts, at 1.6.0 and 1.6.2 respectively.
    pom("androidx.compose", "compose-bom", "2024.01.00", bomDeps.joinToString("") { dep("$it:1.6.0") }, managed = true)
    pom("androidx.compose", "compose-bom", "2024.02.00", bomDeps.joinToString("") { dep("$it:1.6.2") }, managed = true)
    // core moves annotation from 1.6.0 to 1.7.0 and junit from 4.12 to 4.13. Only annotation
    // counts as a compile dependency, because junit has test scope.
    pom("androidx.core", "core", "1.12.0", dep("androidx.annotation:annotation:1.6.0") + dep("junit:junit:4.12", "test"))
    pom("androidx.core", "core", "1.13.0", dep("androidx.annotation:annotation:1.7.0") + dep("junit:junit:4.13", "test"))
    // ui and the plugin have no version, so they follow the BOM. material pins 1.6.0 and is left
    // out of the BOM's group.
    val catalog =
      """
      [libraries]
      bom = { module = "androidx.compose:compose-bom", version = "2024.01.00" }
      ui = { group = "androidx.compose.ui", name = "ui" }
      material = { module = "androidx.compose.material:material", version = "1.6.0" }
      [plugins]
      example = { id = "com.example.plugin" }
      """.trimIndent()
    StandinMavenRepositoryServer(repo.toPath()).use { server ->
      ToolTestHost().use {
        val manager = UpgradedLibraryManager(LintClient(), GoogleMavenRepository(server.url))
        val bom = manager.addLibrary(element(), "androidx.compose:compose-bom", "2024.01.00", "2024.02.00")
        val core = manager.addLibrary(element(), "androidx.core:core", "1.12.0", "1.13.0")
        // This runs after both addLibrary calls, because it works on the upgrades already added.
        manager.resolveTransitiveDependencies(listOf(File("libs.versions.toml") to catalog))

        assertEquals(
          listOf("androidx.compose:compose-bom 2024.01.00>2024.02.00", "androidx.compose.ui:ui 1.6.0>1.6.2", "com.example.plugin 1.6.0>1.6.2"),
          bom.libraryGroup.libraries.map { "${it.artifact} ${it.fromVersion}>${it.toVersion}" },
        )
        // junit is absent because its scope is test.
        assertEquals(listOf("androidx.annotation:annotation 1.6.0>1.7.0"), core.indirectDependencies.values.map { "${it.artifact} ${it.fromVersion}>${it.toVersion}" })
        assertEquals(2, manager.groups.size)
        // The manager's indirect map has one entry, and its value is the core library itself.
        assertSame(core, manager.getIndirectDependencies().entries.single().value)

        assertTrue("androidx.annotation:annotation" in manager.getIncludedLibraries().map { it.artifact })
        // With includeIndirect = false, annotation is left out, since it is only an indirect
        // dependency.
        assertTrue("androidx.annotation:annotation" !in manager.getIncludedLibraries(includeIndirect = false).map { it.artifact })
        // Excluding core's group drops both core and annotation, leaving the three libraries of
        // the BOM's group.
        core.libraryGroup.included = false
        assertEquals(
          listOf("androidx.compose.ui:ui", "androidx.compose:compose-bom", "com.example.plugin"),
          manager.getIncludedLibraries().map { it.artifact }.sorted(),
        )
      }
    }
  }

  @Test
  fun `AGP artifacts share one group, a repeated upgrade keeps the lower starting version, plugin ids find their markers`() {
    // An empty repository URL is enough, since this test never resolves dependencies.
    val manager = UpgradedLibraryManager(LintClient(), GoogleMavenRepository(""))
    val agp = manager.addLibrary(element(), "com.android.tools.build:gradle", "8.1.0", "8.5.0")
    // The Gradle wrapper joins the same group as the AGP artifact, and so does the application
    // plugin marker below.
    val wrapper = manager.addLibrary(element(), "Gradle Wrapper", "8.0", "8.7")
    assertSame(agp.libraryGroup, wrapper.libraryGroup)
    // The AGP entry reads Android Gradle Plugin (AGP) rather than its coordinates.
    assertEquals("Android Gradle Plugin (AGP)", agp.toString())
    val app = manager.addLibrary(element(), "com.android.application:com.android.application.gradle.plugin", "8.1.0", "8.5.0")
    assertSame(agp.libraryGroup, app.libraryGroup)

    val core = manager.addLibrary(element(), "androidx.core:core", "1.10.0", "1.13.0")
    // Adding core again returns the same entry and lowers fromVersion from 1.10.0 to 1.9.0, the
    // lower of the two.
    assertSame(core, manager.addLibrary(element(), "androidx.core:core", "1.9.0", "1.13.0"))
    assertEquals("1.9.0", core.fromVersion)
    val kotlin = manager.addLibrary(element(), "org.jetbrains.kotlin.android:org.jetbrains.kotlin.android.gradle.plugin", "1.9.0", "2.0.0")
    // A plugin id finds the entry added under its id.gradle.plugin marker. The jvm id was never
    // added, so it gives null.
    assertSame(kotlin, manager.findLibrary("org.jetbrains.kotlin.android"))
    assertNull(manager.findLibrary("org.jetbrains.kotlin.jvm"))

    // With every group excluded, the manager counts as empty even though it still holds libraries.
    manager.groups.forEach { it.included = false }
    assertTrue(manager.isEmpty())
  }

  @Test
  fun `release_notes gives the upgrade agent the notes of the versions after the starting one, up to the target`() {
    // The release page lists versions newest first, each under an h3 whose id is the version.
    file(
      "releases/core.html",
      listOf("1.14.0" to "Too new", "1.13.0" to "Adds <code>Foo</code>", "1.12.1" to "Fixes bar", "1.12.0" to "Current")
        .joinToString("\n\n") { (v, text) -> "<h3 id=\"$v\">Version $v</h3>\n<p>$text</p>" },
    )
    StandinMavenRepositoryServer(repo.toPath()).use { server ->
      System.setProperty("sml.mavenRepository.url", server.url)
      try {
        // The agent is given the release-notes tool set, so the host can call release_notes by
        // name.
        ToolTestHost(AgentConfigurations.customAgent(toolSetIds = setOf(ToolSetId.RELEASE_NOTES))).use { host ->
          val args = mapOf("group" to "androidx.core", "artifact" to "core", "fromVersion" to "1.12.0", "targetVersion" to "1.13.0")
          val notes = host.call("release_notes", args).response
          assertEquals(ToolExecutionStatus.OK, notes.executionStatus, notes.message)
          val text = notes.message!!
          // Only versions after 1.12.0 and up to 1.13.0 are kept: 1.12.1 and 1.13.0 stay, while
          // 1.12.0 and 1.14.0 are dropped.
          assertTrue("Foo" in text && "Fixes bar" in text && "Too new" !in text && "Current" !in text, text)
          // With group com.example the tool answers with the unsupported message, which names the
          // group, artifact and starting version.
          val other = host.call("release_notes", args + ("group" to "com.example")).response
          assertEquals("Release notes not supported for com.example:core:1.12.0", other.message)
        }
      } finally {
        System.clearProperty("sml.mavenRepository.url")
      }
    }
  }
}
