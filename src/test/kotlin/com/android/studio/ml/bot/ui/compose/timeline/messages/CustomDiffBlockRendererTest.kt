/*
 * Checks how a diff is rendered in the timeline. A unified diff between two texts is laid out by
 * DiffCodeHighlighter, then split by processDiffForRendering into code snippets and dividers. A
 * changed file's new content gets a document whose references resolve against the project.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.use
import com.android.studio.ml.ModelTestHost
import com.android.tools.idea.studiobot.DiffLineNumber
import com.android.tools.idea.studiobot.getDiffInfo
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDocumentManager
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import org.jetbrains.jewel.bridge.toComposeColorOrUnspecified

class CustomDiffBlockRendererTest {
  private val scheme = EditorColorsManager.getInstance().globalScheme

  /**
   * The scheme's background for the key at 40% opacity; these are passed as the added and removed
   * line backgrounds.
   */
  private fun background(key: String): Color =
    scheme.getAttributes(TextAttributesKey.createTextAttributesKey(key)).backgroundColor.toComposeColorOrUnspecified().copy(alpha = 0.4f)

  @Test
  fun `a diff's hunks become snippets split where lines are skipped, each line marked added or removed and numbered`() {
    val before = (1..12).joinToString("") { "line $it\n" }
    val after = before.replace("line 2\n", "line two\n").replace("line 11\n", "")
    val diff = getDiffInfo(before, after).diffString!!
    val laidOut = DiffCodeHighlighter(SemanticDiffHighlighter(null, null, false)).buildDiffStructure(AnnotatedString(diff), scheme)
    // Line numbers are asked for, so each line carries a DiffLineNumber: old number first, new
    // second.
    val snippets = processDiffForRendering(laidOut, background("DIFF_INSERTED"), background("DIFF_CONFLICT"), diff, computeLineNumbers = true)

    // Two code snippets with one divider between them where unchanged lines are skipped.
    assertEquals(3, snippets.size)
    assertEquals(DiffSnippet.Divider(gapIndex = 1), snippets[1])
    val first = assertIs<DiffSnippet.Code>(snippets[0])
    // The replaced line is removed above the line that replaces it.
    assertEquals(listOf(" line 1", "-line 2", "+line two", " line 3", " line 4"), first.unstyledText.text.lines())
    // Indices count lines within the snippet: 1 is the removed line and 2 the added one.
    assertEquals(listOf(2), first.insertedLineIndices)
    assertEquals(listOf(1), first.deletedLineIndices)
    assertEquals(listOf(DiffLineNumber(1, 1), DiffLineNumber(2, null), DiffLineNumber(null, 2), DiffLineNumber(3, 3)), first.lineNumbers.take(4))
    val second = assertIs<DiffSnippet.Code>(snippets[2])
    assertEquals(listOf(2), second.deletedLineIndices)
    assertEquals(DiffLineNumber(11, null), second.lineNumbers[2])
  }

  @Test
  fun `a diff given the file's new content resolves its symbols to their declarations`() {
    val project = Files.createTempDirectory("project")
    val java = project.resolve("app/src/main/java/com/example").toFile().apply { mkdirs() }
    File(java, "Repo.java").writeText("package com.example;\n\npublic class Repo {}\n")
    val main = File(java, "Main.java").apply { writeText("package com.example;\n\nclass Main {}\n") }
    ModelTestHost(projectDir = project).use { test ->
      val content = "package com.example;\n\nclass Main { Repo repo; }\n"
      var document: Document? = null
      // rememberResolvedDiffFile is composable, so it runs in an off-screen scene, and render()
      // composes it once to set document.
      ImageComposeScene(100, 100, Density(1f)).use { scene ->
        scene.setContent { document = rememberResolvedDiffFile(test.host.project, main.path, content, isNewFile = false, emptyList()).second }
        scene.render()
      }
      // PSI is read inside a read action; the offset of "Repo repo" is taken in the new content,
      // which the file on disk lacks.
      val resolved = runReadAction { PsiDocumentManager.getInstance(test.host.project).getPsiFile(document!!)?.findReferenceAt(content.indexOf("Repo repo"))?.resolve() }
      assertEquals("com.example.Repo", (resolved as? PsiClass)?.qualifiedName)
    }
  }
}
