/*
 * Checks the Compose preview skill invoker. Invoking preview generation for one composable of the
 * sample app opens an editor tab whose query names the skill, the composable and the file's full
 * path. The test then looks up the bundled skill in the project's skill registry. Only that
 * skill's own file counts as a bundled skills file; a sibling file and a path that climbs out with
 * `..` do not.
 */
package com.android.studio.ml.designer.compose.preview.agents

import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.agentsdk.skills.SkillProvider
import com.google.studiobot.agentsdk.skills.SkillRegistry
import com.intellij.openapi.vfs.LocalFileSystem
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ComposePreviewSkillInvokerTest {
  @Test
  fun `the skill invoker asks the agent in an editor tab to use a bundled skill, whose SKILL md the agent may read`() =
    ToolTestHost().use { host ->
      writeSampleApp(host)
      // `refreshAndFindFileByIoFile` makes the file just written on disk visible to the virtual
      // file system.
      val ui = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(host.file("app/src/main/java/com/example/Ui.kt"))!!
      // The invoker gets the project and null as its second argument.
      ComposePreviewSkillInvokerImpl(host.project, null).invokeGenerateComposePreview(ui, listOf("MyCard"))
      assertEquals("Use the compose-preview-generator skill. Generate Compose previews for `MyCard` in ${ui.path}.", editorTabQuery(host))

      // `getAllSkillInstances` suspends, hence `runBlocking`; `single` fails if no skill, or more
      // than one, has that name.
      val skill = runBlocking { SkillRegistry.getInstance(host.project).getAllSkillInstances() }.single { it.frontmatter.name == "compose-preview-generator" }
      assertTrue(SkillProvider.isBundledSkillsFile(skill.location.toString()))
      assertFalse(SkillProvider.isBundledSkillsFile(skill.location.resolveSibling("notes.md").toString()))
      // `parent.resolve("../../…")` builds a path that goes up two directories and back to a
      // same-named SKILL.md, so the check must reject such a path.
      assertFalse(SkillProvider.isBundledSkillsFile(skill.location.parent.resolve("../../compose-preview-generator/SKILL.md").toString()))
    }
}
