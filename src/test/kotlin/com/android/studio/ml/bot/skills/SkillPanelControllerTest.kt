/*
 * Tests the skills tab through SkillsTestHost. This covers listing skills from the project and
 * home folders with their files, and selecting, toggling, moving between scopes, uninstalling and
 * uploading them. It also covers SkillsManagerImpl's direct install, uninstall and move rules and
 * the ids of the tree rows. send hands an event to the controller and waits until it is idle, so
 * each assertion sees the state after the event's work.
 */
package com.android.studio.ml.bot.skills

import com.android.studio.ml.bot.skills.ui.compose.SkillsTreeItem
import com.android.studio.ml.bot.skills.ui.compose.buildVisibleTreeItems
import com.android.studio.ml.bot.skills.ui.controller.SkillsManagerImpl
import com.android.studio.ml.bot.skills.ui.state.CatalogSkillNode
import com.android.studio.ml.bot.skills.ui.state.SkillFileNode
import com.android.studio.ml.bot.skills.ui.state.SkillPanelEvent
import com.android.studio.ml.bot.skills.ui.state.SkillScopeType
import com.google.studiobot.agentsdk.skills.SkillsSettings
import com.google.studiobot.datamodel.config.ConfigScope
import java.nio.file.Files
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class SkillPanelControllerTest {
  /**
   * Fails unless exactly one listed skill has that name.
   */
  private fun SkillsTestHost.node(name: String) = controller.uiState.value.skills.single { it.name == name }

  private fun SkillsTestHost.send(event: SkillPanelEvent) {
    controller.handleEvent(event)
    awaitIdle()
  }

  @Test
  fun `the tab lists the project's and the home's skills with their files, shows one, and a disabled skill stays off after a restart`() {
    // A second host reuses the same config and project folders to act as a restart.
    val configDir = Files.createTempDirectory("config")
    val projectDir = Files.createTempDirectory("project")
    SkillsTestHost(configDir = configDir, projectDir = projectDir).use { test ->
      PreBundledSkillsSettings.getInstance().setEnablePreBundledSkills(false)
      test.skill(test.projectDir, "lint-fixer", "Run lint first.").resolve("references").toFile().mkdirs()
      test.projectDir.resolve(".androidstudio/skills/lint-fixer/references/guide.md").writeText("Guide")
      test.skill(test.home, "home-helper")
      // Skills from both folders appear in one list, ordered by name.
      assertEquals(listOf("home-helper", "lint-fixer"), test.controller.uiState.value.skills.map { it.name })
      val lint = test.node("lint-fixer")
      assertEquals(listOf(SkillScopeType.PROJECT), lint.scopes.map { it.type })
      // A skill's files include its subfolders, and each subfolder holds its own children.
      assertEquals(listOf("references", "SKILL.md"), lint.files.map { it.name })
      assertEquals(listOf("guide.md"), (lint.files[0] as SkillFileNode.Directory).children.map { it.name })

      test.send(SkillPanelEvent.SelectSkill(lint))
      assertEquals("Run lint first.", test.controller.uiState.value.selectedSkillMarkdownContent?.markdown)
      assertEquals("Project", test.controller.uiState.value.selectedSkill?.scopeDropdown?.selectedScopeText)

      // Toggling turns the skill off, and the choice is stored in SkillsSettings.
      test.send(SkillPanelEvent.ToggleSkill(lint))
      assertFalse(test.node("lint-fixer").isEnabled)
    }
    SkillsTestHost(configDir = configDir, projectDir = projectDir).use { test ->
      assertFalse(SkillsSettings.getInstance().isSkillEnabled("lint-fixer"), "the choice is kept in android_studio_skills.xml")
      assertTrue(SkillsSettings.getInstance().isSkillEnabled("home-helper"))
    }
  }

  @Test
  fun `a scope choice moves the skill's folder, and uninstall removes it from the locations chosen`() =
    SkillsTestHost().use { test ->
      test.skill(test.home, "mover").resolve("notes.md").writeText("Notes")
      test.controller
      // Picking the project scope moves the whole folder, notes.md included, out of the home
      // folder.
      test.send(SkillPanelEvent.SelectSkillScopeOption(test.node("mover"), SkillScopeType.PROJECT))
      assertTrue(test.projectDir.resolve(".androidstudio/skills/mover/notes.md").exists())
      assertFalse(test.home.resolve(".androidstudio/skills/mover").exists())
      assertEquals(listOf(SkillScopeType.PROJECT), test.node("mover").scopes.map { it.type })

      // Creating the home copy again gives the skill two locations, and after the empty search the
      // node lists both.
      test.skill(test.home, "mover")
      test.send(SkillPanelEvent.SearchQueryChanged(""))
      assertTrue(test.node("mover").isMultiScope)
      val projectFolder = test.node("mover").scopes.first { it.type == SkillScopeType.PROJECT }.folderPath!!
      // The dialog's answer picks only the project folder, so the home copy must survive.
      test.uninstallAnswer = { listOf(projectFolder) }
      test.send(SkillPanelEvent.UninstallSkill(test.node("mover")))
      // The dialog offers both locations and marks the skill as custom, unlike a skill installed
      // from a catalog.
      assertEquals(2, test.uninstallDialogs.single().locations.size, "each location is offered")
      assertTrue(test.uninstallDialogs.single().isCustomSkill)
      assertFalse(test.projectDir.resolve(".androidstudio/skills/mover").exists())
      assertTrue(test.home.resolve(".androidstudio/skills/mover/SKILL.md").exists())
      assertEquals(listOf(SkillScopeType.GLOBAL), test.node("mover").scopes.map { it.type })
    }

  @Test
  fun `upload copies a skill folder into the chosen scope, and a file other than SKILL_md is refused`() =
    SkillsTestHost().use { test ->
      val downloads = Files.createTempDirectory("downloads")
      val source = test.skill(downloads, "uploaded", folder = downloads)
      test.uploadSource = source
      test.uploadScope = SkillScopeType.PROJECT
      // Uploading a folder copies it into .androidstudio/skills of the project, which is the scope
      // set on the host.
      test.send(SkillPanelEvent.UploadSkill)
      assertTrue(test.projectDir.resolve(".androidstudio/skills/uploaded/SKILL.md").exists())
      assertEquals(listOf(SkillScopeType.PROJECT), test.node("uploaded").scopes.map { it.type })

      // A file other than SKILL.md is refused with a notification rather than an exception.
      test.uploadSource = source.resolve("README.md").also { it.writeText("# Read me") }
      test.send(SkillPanelEvent.UploadSkill)
      assertTrue("Expected SKILL.md." in test.notifications.single().content, test.notifications.single().content)
    }

  @Test
  fun `skills are not installed in the IDE's scope, and a loose SKILL_md is uninstalled alone`() =
    SkillsTestHost().use { test ->
      val manager = SkillsManagerImpl(test.host.project)
      val source = test.skill(Files.createTempDirectory("downloads"), "any")
      runBlocking {
        // The IDE scope is rejected with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { manager.installSkill(source, ConfigScope.IDE) }
        val skills = test.home.resolve(".androidstudio/skills")
        test.skill(test.home, "kept")
        // This SKILL.md sits directly in the skills folder and names itself loose in its front
        // matter. It is found by that name and removed alone, without touching the kept skill's
        // folder.
        skills.resolve("SKILL.md").writeText("---\nname: loose\ndescription: d\n---\n")
        manager.uninstallSkill("loose", ConfigScope.USER_HOME)
        assertFalse(skills.resolve("SKILL.md").exists())
        assertTrue(skills.resolve("kept/SKILL.md").exists())
      }
    }

  @Test
  fun `tree items and catalog entries have ids that tell them apart`() {
    val file = SkillFileNode.File("a.md", java.nio.file.Paths.get("/s/x/a.md"))
    val dir = SkillFileNode.Directory("x", java.nio.file.Paths.get("/s/x"), kotlinx.collections.immutable.persistentListOf(file))
    val node = com.android.studio.ml.bot.skills.ui.state.SkillNode("s", "", true, kotlinx.collections.immutable.persistentListOf(), java.nio.file.Paths.get("/s/SKILL.md"), kotlinx.collections.immutable.persistentListOf(dir))
    // Only skill s and its folder x are expanded, so the tree shows the skill, then x, then a.md.
    val items = buildVisibleTreeItems(listOf(node), setOf("s"), setOf(SkillsTreeItem.dirId("s", dir.path)))
    // Ids are a kind prefix and the skill name; folders and files add a NUL character and then
    // their path. Parents follow the nesting.
    assertEquals(listOf("skill:s", "dir:s\u0000/s/x", "file:s\u0000/s/x/a.md"), items.map { it.id })
    assertEquals(listOf(null, "skill:s", "dir:s\u0000/s/x"), items.map { it.parentId })
    assertEquals(1, buildVisibleTreeItems(listOf(node), emptySet(), emptySet()).size, "a collapsed skill shows alone")
    // A catalog entry's key is its catalogId, a colon and its name, and the catalogId part is
    // empty when none is given.
    assertEquals("c1:lint", CatalogSkillNode("lint", "", catalogId = "c1").key)
    assertEquals(":lint", CatalogSkillNode("lint", "").key)
  }

  @Test
  fun `a move takes only the moved instance out of its scope, when another folder holds a skill of that name`() =
    SkillsTestHost().use { test ->
      test.skill(test.home, "dup")
      // dup-old's front matter also names the skill dup, so two home folders hold a skill of that
      // name.
      test.skill(test.home, "dup-old").resolve("SKILL.md").writeText("---\nname: dup\ndescription: d\n---\nOther")
      runBlocking { SkillsManagerImpl(test.host.project).moveSkill("dup", ConfigScope.USER_HOME, ConfigScope.PROJECT_ROOT) }
      // Exactly one of the two folders remains at home, and the project gains exactly one folder.
      assertEquals(1, listOf("dup", "dup-old").count { test.home.resolve(".androidstudio/skills/$it/SKILL.md").exists() })
      assertEquals(1, Files.list(test.projectDir.resolve(".androidstudio/skills")).count())
    }
}
