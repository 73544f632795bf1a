/*
 * Checks that ReleaseNotesUtils strips bug and review references, dates and commit lines from
 * plain-text notes, and bug-fix sections and issue links from release-note HTML.
 */
package com.android.studio.ml.releasenotes

import kotlin.test.Test
import kotlin.test.assertEquals

class ReleaseNotesUtilsTest {
  @Test
  fun `bug and review references, dates and commit lines are dropped, each version line gets one blank line above`() {
    assertEquals("Fix crash", ReleaseNotesUtils.stripMarkdownJunk("Fix crash (b/123)"))
    // "May 3, 2024" and the reference tokens are removed, and the blank line after the first
    // version's text moves to sit just above "Version 1.1.0".
    assertEquals(
      "Version 1.2.0\nFaster start\nFix leak\n\nVersion 1.1.0\nFirst",
      ReleaseNotesUtils.stripMarkdownJunk("Version 1.2.0\nMay 3, 2024\nFaster start aosp/456\n\nFix leak b/1\nVersion 1.1.0\nFirst"),
    )
  }

  @Test
  fun `release-note HTML loses its bug-fix sections and issue links`() {
    val html =
      """
      <h3 id="1.2.0">Version 1.2.0</h3>
      <p><strong>New features</strong></p>
      <ul><li>Ignored</li></ul>
      <p><strong>API changes</strong></p>
      <ul><li>Adds <code>Foo</code> (<a href="https://issuetracker.google.com/1">b/1</a>)</li></ul>
      """.trimIndent()
    val clean = ReleaseNotesUtils.stripDacHtmlJunk(html)
    // The "New features" paragraph and its list are dropped, and the link is removed along with
    // its surrounding parentheses.
    assertEquals("<h3 id=\"1.2.0\">Version 1.2.0</h3>\n<p><strong>API changes</strong></p>\n<ul><li>Adds <code>Foo</code></li></ul>", clean)
  }
}
