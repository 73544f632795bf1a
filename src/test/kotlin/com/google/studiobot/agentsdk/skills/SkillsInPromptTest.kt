/*
 * Checks how SKILL.md files are found, parsed, listed in the agent's system prompt and exempted
 * from permission prompts. withHome points user.home at a fresh temporary folder so that home
 * skills come only from the test, and pre-bundled skills are turned off for the same reason. The
 * main test captures the system prompt and the loaded skill names on every query through listener
 * events. It then disables one skill and registers a SkillProvider that claims one path as
 * bundled.
 */
package com.google.studiobot.agentsdk.skills

import com.android.studio.ml.bot.skills.PreBundledSkillsSettings
import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.conversations.ConversationEvent
import com.google.studiobot.agentsdk.conversations.ConversationListener
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillParsingResult
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class SkillsInPromptTest {
  /** Runs [block] with a temporary folder as the user's home. */
  private fun withHome(block: (Path) -> Unit) {
    val home = Files.createTempDirectory("home")
    val old = System.getProperty("user.home")
    // user.home is a process-wide property, so the old value is restored in finally, even if the
    // block fails.
    System.setProperty("user.home", home.toString())
    try {
      block(home)
    } finally {
      System.setProperty("user.home", old)
    }
  }

  @Test
  fun `the enabled skills of the project and the home are listed in the agent's prompt, and a bundled skill is read without asking`() = withHome { home ->
    ToolTestHost().use { host ->
      // Only the skills written here, not those the plug-in bundles.
      PreBundledSkillsSettings.getInstance().setEnablePreBundledSkills(false)
      // A valid skill with a quoted description. The quotes do not appear in the prompt below.
      val lint = host.file(".androidstudio/skills/lint-fixer/SKILL.md", "---\nname: lint-fixer\ndescription: \"Fixes lint warnings\"\n---\nRun lint first.")
      // This file has no frontmatter, so it fails to parse and is left out of the loaded names.
      host.file(".androidstudio/skills/broken/SKILL.md", "No frontmatter here.")
      // A SKILL.md placed directly in the home skills folder, not in a subfolder, is still found,
      // as loose.
      home.resolve(".androidstudio/skills").createDirectories().resolve("SKILL.md").writeText("---\nname: loose\ndescription: A loose skill\n---\n")
      val prompts = mutableListOf<String>()
      val loaded = mutableListOf<List<String>>()
      host.conversation.addListener(object : ConversationListener {
        override fun onEvent(event: ConversationEvent) {
          if (event is ConversationEvent.ModelRequestStarted) prompts += event.request.systemPrompt
          if (event is ConversationEvent.SkillLoadingFinished) loaded += event.skills.map { it.frontmatter.name }
        }
      })
      host.run { host.conversation.submitUserQuery("Hello", emptyList(), emptyList()) }
      // last() is the load for the latest query. The project skill comes first, then the home
      // skill.
      assertEquals(listOf("lint-fixer", "loose"), loaded.last())
      // Each skill is listed as a tagged block with its name, description and real path.
      // toRealPath resolves links, such as a temporary folder reached through a symbolic link.
      assertTrue("<skill>\n<name>lint-fixer</name>\n<description>Fixes lint warnings</description>\n<location>${lint.toPath().toRealPath()}</location>\n</skill>" in prompts.last(), prompts.last())

      // Disabling by name shows on the next query, which loads the skills again.
      SkillsSettings.getInstance().setSkillEnabled("loose", false)
      host.run { host.conversation.submitUserQuery("Again", emptyList(), emptyList()) }
      assertEquals(listOf("lint-fixer"), loaded.last())
      assertFalse("loose" in prompts.last())

      // This file lies under the temporary home, outside the project. Only the provider below
      // makes it count as bundled.
      val bundled = home.resolve("bundled/compose/SKILL.md").also { it.parent.createDirectories() }
      bundled.writeText("---\nname: compose\ndescription: Compose\n---\n")
      val provider =
        object : SkillProvider {
          override suspend fun getSkills(project: Project): List<Skill> = emptyList()

          // The comparison is between Paths, so only this exact file is bundled, not its folder.
          override fun isBundledSkillsPath(absolutePath: String): Boolean = Paths.get(absolutePath) == bundled
        }
      // Tied to the host's disposable, so the provider is removed when the host closes.
      ApplicationManager.getApplication().extensionArea.getExtensionPoint(SkillProvider.EP_NAME).registerExtension(provider, host.test.host.disposable)
      host.call("read_file", mapOf("absolutePath" to bundled.toString()))
      assertTrue(host.asked.isEmpty(), "a bundled skill's file is read without asking")
      host.call("read_file", mapOf("absolutePath" to home.resolve(".androidstudio/skills/SKILL.md").toString()))
      // The home skill's file is outside the project and not claimed as bundled, so reading it
      // asks.
      assertEquals(1, host.asked.size, "other files outside the project are asked")
    }
  }

  @Test
  fun `a SKILL_md needs a frontmatter with a name`() {
    val at = Paths.get("/skills/a/SKILL.md")
    // The quotes around the name are removed, and the text after the closing --- is not part of
    // the frontmatter.
    assertEquals("a", assertIs<SkillParsingResult.Success>(SkillParser.parse("---\nname: 'a'\n---\nText", at, null)).skill.frontmatter.name)
    // Without the --- delimiters there is no frontmatter, so this is an error even though a name
    // line is present.
    assertIs<SkillParsingResult.Error>(SkillParser.parse("name: a\n", at, null))
    // A blank name is rejected, even when a description is given.
    assertIs<SkillParsingResult.Error>(SkillParser.parse("---\nname:  \ndescription: d\n---\n", at, null))
  }

  @Test
  fun `a SKILL_md that is not UTF-8 is skipped, and the other skills are found`() = withHome { _ ->
    ToolTestHost().use { host ->
      PreBundledSkillsSettings.getInstance().setEnablePreBundledSkills(false)
      host.file(".androidstudio/skills/lint-fixer/SKILL.md", "---\nname: lint-fixer\ndescription: d\n---\n")
      // host.file creates the path, then the content is rewritten in ISO-8859-1. There é is one
      // byte that is not valid UTF-8, so this skill cannot be read.
      Files.write(host.file(".androidstudio/skills/latin/SKILL.md", "").toPath(), "---\nname: caf\u00e9\n---\n".toByteArray(Charsets.ISO_8859_1))
      // The unreadable file must not stop lint-fixer from being found.
      assertEquals(listOf("lint-fixer"), host.run { SkillRegistry.getInstance(host.project).getAllSkillInstances() }.map { it.frontmatter.name })
    }
  }
}
