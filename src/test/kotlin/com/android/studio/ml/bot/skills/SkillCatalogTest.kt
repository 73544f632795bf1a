/*
 * Tests the skill catalog in three parts. The first is browsing and installing from a catalog
 * server. The second is the one-time migration that installs the catalog's skills into the home
 * folder on first start. The third is the downloader, which skips an unchanged catalog by its
 * ETag. withCatalog points the catalog URL property at a StandinSkillCatalogServer before
 * SkillsTestHost is created, and clears it afterwards.
 */
package com.android.studio.ml.bot.skills

import com.android.studio.ml.bot.skills.ui.state.SkillPanelEvent
import com.intellij.idea.StandinSkillCatalogServer
import java.net.URI
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class SkillCatalogTest {
  /** Runs [block] with the stand-in catalog serving its two skills as the catalog of `sml.skills.catalogUrl`. */
  private fun withCatalog(block: (SkillsTestHost) -> Unit) =
    StandinSkillCatalogServer().use { server ->
      System.setProperty(SkillFetcherService.CATALOG_URL_PROPERTY, server.url)
      // Clearing the property in finally keeps later tests from reaching this server after it
      // closes.
      try {
        SkillsTestHost().use(block)
      } finally {
        System.clearProperty(SkillFetcherService.CATALOG_URL_PROPERTY)
      }
    }

  @Test
  fun `browse lists the catalog's skills and install puts one in the home folder, marked installed`() = withCatalog { test ->
    PreBundledSkillsSettings.getInstance().setEnablePreBundledSkills(false)
    test.controller.handleEvent(SkillPanelEvent.BrowseCatalog)
    test.awaitIdle()
    val catalog = test.controller.uiState.value.catalogSkills
    // The catalog lists its skills by name, and the second one comes from catalog "android".
    assertEquals(listOf("compose-preview-helper", "gradle-sync-fixer"), catalog.map { it.name })
    assertEquals("android", catalog[1].catalogId)
    assertFalse(catalog[1].isInstalled)

    test.controller.handleEvent(SkillPanelEvent.InstallCatalogSkill(catalog[1]))
    test.awaitIdle()
    // Install writes the skill under .androidstudio/skills in the home folder. Both the catalog
    // entry and the installed list then show it.
    assertTrue(test.home.resolve(".androidstudio/skills/gradle-sync-fixer/SKILL.md").exists())
    assertTrue(test.controller.uiState.value.catalogSkills[1].isInstalled)
    val installed = test.controller.uiState.value.skills.single()
    assertEquals("android", installed.catalogId)
    assertFalse(installed.isCustomSkill, "a catalog's skill is uninstalled, not deleted")
  }

  @Test
  fun `the first start installs the catalog's skills at home, later ones do not, and without a catalog it tries again`() {
    withCatalog { test ->
      val activity = PreBundledSkillsMigrationActivity()
      runBlocking { activity.execute(test.host.project) }
      val skills = test.home.resolve(".androidstudio/skills")
      assertTrue(skills.resolve("compose-preview-helper/SKILL.md").exists() && skills.resolve("gradle-sync-fixer/SKILL.md").exists())
      // The flag records that the migration ran, so a later start doesn't install again.
      assertTrue(PreBundledSkillsSettings.getInstance().hasMigratedOffOfPreBundledSkills.value)
      @OptIn(kotlin.io.path.ExperimentalPathApi::class) skills.resolve("gradle-sync-fixer").deleteRecursively()
      runBlocking { activity.execute(test.host.project) }
      // Because the flag is set, the second run leaves a deleted skill deleted.
      assertFalse(skills.resolve("gradle-sync-fixer").exists())
    }
    // Without the URL property there is no catalog, so the flag stays false and the next start
    // tries again.
    SkillsTestHost().use { test ->
      runBlocking { PreBundledSkillsMigrationActivity().execute(test.host.project) }
      assertFalse(PreBundledSkillsSettings.getInstance().hasMigratedOffOfPreBundledSkills.value)
    }
  }

  @Test
  fun `a catalog is downloaded again only when it changed`() {
    val folder = Files.createTempDirectory("catalog")
    folder.resolve("one").createDirectories().resolve("SKILL.md").writeText("---\nname: one\ndescription: d\n---\n")
    StandinSkillCatalogServer(folder).use { server ->
      val target = Files.createTempDirectory("cache").resolve("catalog.zip")
      val url = URI(server.url).toURL()
      // With no ETag the catalog is fetched, and the returned ETag is the one to send next time.
      val eTag = DefaultDownloader().download(url, target, null)
      // Overwriting the file shows whether the next call writes it again.
      target.writeText("kept")
      // Sending the current ETag returns that same ETag and leaves the file alone.
      assertEquals(eTag, DefaultDownloader().download(url, target, eTag))
      assertEquals("kept", target.readText(), "an unchanged catalog is not sent again")
      folder.resolve("one/SKILL.md").writeText("---\nname: one\ndescription: changed\n---\n")
      // A changed skill changes the catalog's ETag, so the file is fetched again and replaced.
      assertNotEquals(eTag, DefaultDownloader().download(url, target, eTag))
      assertNotEquals("kept", target.readText())
      // No partial download file is left next to the target.
      assertFalse(target.resolveSibling("catalog.zip.part").exists())
    }
  }
}
