// Stand-in for Android lint's text formats (com.android.tools.lint.detector.api.TextFormat): HTML
// turned into raw text (tags dropped, paragraphs and line breaks as new lines, entities decoded).
package com.android.tools.lint.detector.api

enum class TextFormat {
  RAW,
  HTML;

  /** [text], written in this format, in format [to]. */
  fun convertTo(text: String, to: TextFormat): String {
    if (this == to) return text
    // Any change of format strips HTML here, even RAW to HTML, which lint instead escapes and
    // marks up.
    return text
      .replace(Regex("""(?i)<br\s*/?>|</p>|</li>|</h\d>"""), "\n")
      .replace(Regex("""(?i)<li[^>]*>"""), "* ")
      .replace(Regex("<[^>]+>"), "")
      .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&")
  }
}
