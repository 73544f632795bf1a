/*
 * Exercises grep, find_files, list_files, find_declaration and code_search on a small project of
 * one Java source, one Kotlin source and a README, and calls convertGlobToRegex and
 * checkGlobPatterns directly. Further cases cover results too large for the answer, which are
 * written to a file that the answer names, and paths under a folder holding .aiexclude or listed
 * in .gitignore, which reads and writes refuse and searches leave out. Every tool runs through
 * ToolTestHost, so each call is a full model turn.
 */
package com.google.aiplugin.agents.tools.search

import com.google.aiplugin.agents.tools.ToolTestHost
import com.google.studiobot.datamodel.tools.ToolExecutionStatus
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SearchToolsTest {
  /**
   * Lays out the same three files for each test; Repo.java has seven lines and README.md one, the
   * counts the listing tests expect.
   */
  private fun ToolTestHost.sources() {
    file("app/src/main/java/com/example/Repo.java", "package com.example;\n\npublic class Repo {\n  public String load(String id) {\n    return id;\n  }\n}\n")
    file("app/src/main/kotlin/com/example/Screen.kt", "package com.example\n\nclass Screen(val repo: Repo) {\n  fun show() = repo.load(\"x\")\n}\n\nfun String.shout() = uppercase()\n")
    file("README.md", "Repo and Screen\n")
  }

  @Test
  fun `grep finds matching lines in the files an include glob names`() =
    ToolTestHost().use { host ->
      host.sources()
      val text = host.call("grep", mapOf("pattern" to "repo\\.load", "include" to "app/**/*.kt")).response.message!!
      assertTrue(text.contains("line 4: fun show() = repo.load(\"x\")"), text)
      assertTrue(!text.contains("Repo.java"), text)
      // A pattern found nowhere gives this fixed message instead of an empty result.
      assertEquals("No matches found", host.call("grep", mapOf("pattern" to "nothing here")).response.message)
    }

  @Test
  fun `find_files matches paths with globs and list_files lists a folder`() =
    ToolTestHost().use { host ->
      host.sources()
      val found = host.call("find_files", mapOf("pattern" to "**/*.java")).response.message!!
      assertTrue(found.contains("Repo.java (7 lines)") && !found.contains("Screen.kt"), found)
      // An empty directory lists the project root: app/ comes before README.md, folders end in a
      // slash, and files carry a line count in the singular for one line.
      assertEquals("app/\nREADME.md (1 line)", host.call("list_files", mapOf("directory" to "")).response.message)
    }

  @Test
  fun `find_declaration resolves Java and Kotlin declarations by simple and qualified name`() =
    ToolTestHost().use { host ->
      host.sources()
      // A bare simple name is enough to find the class, which is reported under its qualified
      // name.
      val repo = host.call("find_declaration", mapOf("symbol" to "Repo")).response.message!!
      assertTrue(repo.contains("Repo.java") && repo.contains("class com.example.Repo"), repo)
      // Members are named with # after the qualified class, and the result gives the declaring
      // line.
      val load = host.call("find_declaration", mapOf("symbol" to "com.example.Repo#load")).response.message!!
      assertTrue(load.contains("line 4: method com.example.Repo#load"), load)
      // A dot between class and member is accepted as well and resolves to the same # form.
      val show = host.call("find_declaration", mapOf("symbol" to "Screen.show")).response.message!!
      assertTrue(show.contains("method com.example.Screen#show"), show)
      assertTrue(host.call("find_declaration", mapOf("symbol" to "Nowhere")).response.message!!.startsWith("No matches found for 'Nowhere'"))
    }

  @Test
  fun `code_search finds declarations by abbreviation`() =
    ToolTestHost().use { host ->
      host.sources()
      // The lowercase query finds Screen, so abbreviations are matched regardless of case.
      val text = host.call("code_search", mapOf("query" to "scr")).response.message!!
      assertTrue(text.contains("class com.example.Screen"), text)
    }

  @Test
  fun `search results over the budget go to a file that the answer names`() =
    ToolTestHost().use { host ->
      host.file("big.txt", (1..1500).joinToString("\n") { "match number $it with some padding to take room" })
      val text = host.call("grep", mapOf("pattern" to "match number")).response.message!!
      assertTrue(text.length < 25_000 && text.startsWith("There are 1500 results."), text.take(200))
      // The file's path is the first run of non-blank characters on the line after "reading this
      // file:".
      val path = Regex("reading this file:\\n(\\S+)").find(text)!!.groupValues[1]
      val lines = File(path).readLines()
      assertEquals(1500, lines.size)
      // Each spill line ends with the line number and the text, set off by colons.
      assertTrue(lines.last().endsWith(":1500: match number 1500 with some padding to take room"), lines.last())
    }

  @Test
  fun `globs match across any number of folders, braces and single names`() {
    // ** spans zero or more folders, so src/A.kt matches as well as src/a/b/C.kt; matches() needs
    // the whole path to match, so lib/src/A.kt fails.
    val kt = convertGlobToRegex("src/**/*.kt")
    assertTrue(kt.matches("src/A.kt") && kt.matches("src/a/b/C.kt"))
    assertTrue(!kt.matches("src/A.java") && !kt.matches("lib/src/A.kt"))
    val braces = convertGlobToRegex("**/*.{kt,java}")
    assertTrue(braces.matches("A.java") && braces.matches("x/B.kt") && !braces.matches("C.xml"))
    // A bad regular expression gives one warning naming the argument, the pattern and the regex
    // error, and the search falls back to a literal match.
    assertEquals(listOf("Invalid regular expression in 'pattern' : '(a' (Unclosed group)\nFalling back to literal match."), checkGlobPatterns(PatternToolArgument.PATTERN to "(a"))
  }

  @Test
  fun `files under aiexclude or gitignore are refused and left out of searches`() =
    ToolTestHost().use { host ->
      host.file("secret/.aiexclude", "")
      host.file("secret/key.txt", "token")
      host.file(".gitignore", "ignored.txt\n")
      host.file("ignored.txt", "token")
      host.file("open.txt", "token")
      assertEquals(ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE, host.call("read_file", mapOf("absolutePath" to "secret/key.txt")).response.executionStatus)
      assertEquals(ToolExecutionStatus.ERR_FILE_BLOCKED_BY_GIT_IGNORE, host.call("read_file", mapOf("absolutePath" to "ignored.txt")).response.executionStatus)
      // Writes are refused too, and the file is never created.
      assertEquals(ToolExecutionStatus.ERR_FILE_BLOCKED_BY_AI_EXCLUDE, host.call("write_file", mapOf("absolutePath" to "secret/new.txt", "content" to "x")).response.executionStatus)
      assertTrue(!host.file("secret/new.txt").exists())
      // All three files hold "token", so only the filtering keeps key.txt and ignored.txt out of
      // the results.
      val found = host.call("grep", mapOf("pattern" to "token")).response.message!!
      assertTrue(found.contains("open.txt") && !found.contains("key.txt") && !found.contains("ignored.txt"), found)
    }

  @Test
  fun `find_declaration at a snippet resolves the whole name, not a longer name that starts with it`() =
    ToolTestHost().use { host ->
      val store = host.file(
        "app/src/main/java/com/example/Store.java",
        "package com.example;\n\npublic class Store {\n  public void loadAll() {}\n  public void load() {}\n  void use() {\n    loadAll();\n    load();\n  }\n}\n",
      )
      // In the snippet loadAll(); comes before load();, so taking the first text that starts with
      // "load" would land on loadAll; the tool must take the whole identifier.
      val args = mapOf("symbol" to "load", "contextFilePath" to store.path, "contextSnippet" to "loadAll();\n    load();")
      val text = host.call("find_declaration", args).response.message!!
      assertTrue(text.contains("line 5: method com.example.Store#load") && !text.contains("loadAll"), text)
    }
}
