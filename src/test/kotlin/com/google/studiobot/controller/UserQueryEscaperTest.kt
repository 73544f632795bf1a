/*
 * Checks UserQueryEscaper.escape by pairing each input with its exact output. It covers which
 * HTML-like tags are kept, which become &lt; and &gt; entities, and how code spans and code blocks
 * change the result.
 */
package com.google.studiobot.controller

import kotlin.test.Test
import kotlin.test.assertEquals

class UserQueryEscaperTest {
  @Test
  fun `formatting tags that pair up are kept and every other tag is escaped`() {
    assertEquals("<b>bold</b> &lt;div&gt;x&lt;/div&gt; &lt;script src=\"a\"&gt;", UserQueryEscaper.escape("<b>bold</b> <div>x</div> <script src=\"a\">"))
    // An opening tag without its closing one, and a closing one without its opening one, are escaped.
    assertEquals("&lt;em&gt;open &lt;/strong&gt;", UserQueryEscaper.escape("<em>open </strong>"))
    // Closing a tag closes the tags opened inside it, so crossed tags keep only the outer pair.
    assertEquals("<b>&lt;i&gt;x</b>&lt;/i&gt;", UserQueryEscaper.escape("<b><i>x</b></i>"))
    // Line break and rule tags, with or without the slash, stay as they are even though nothing
    // closes them.
    assertEquals("a<br>b<hr/>", UserQueryEscaper.escape("a<br>b<hr/>"))
  }

  @Test
  fun `tags in code spans and code blocks are left alone, and text without tags is unchanged`() {
    // The same tag is kept inside backticks but escaped outside them.
    assertEquals("`<div>` &lt;div&gt;", UserQueryEscaper.escape("`<div>` <div>"))
    assertEquals("```\n<div>\n```\n", UserQueryEscaper.escape("```\n<div>\n```\n"))
    // A bare < or > that forms no tag is not turned into an entity.
    assertEquals("if a < b and c > d", UserQueryEscaper.escape("if a < b and c > d"))
  }
}
