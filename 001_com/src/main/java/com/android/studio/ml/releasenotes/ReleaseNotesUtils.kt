package com.android.studio.ml.releasenotes

import com.android.tools.lint.detector.api.TextFormat

object ReleaseNotesUtils {
    fun convertToMarkdown(cleanHtml: String): String =
        TextFormat.HTML.convertTo(cleanHtml, TextFormat.RAW)

    // Sections such as "Known issues" and "Bug fixes" contain lots of bullet
    // items that are not useful here, so they are removed.
    fun stripDacHtmlJunk(html: String): String {
        val sb = StringBuilder(html.length)
        val lines = html.lines()
        var lineno = 0
        val lineCount = lines.size
        while (lineno < lineCount) {
            val original = lines[lineno++]
            val line = original.trim()
            // Blank lines are kept but emptied, since line is already trimmed.
            if (line.isBlank()) {
                sb.append(line).append('\n')
                continue
            }

            // Strip header
            if (line.startsWith("<h3") && line.contains("Version")) {
                // If the last non-blank line in the builder is also a version
                // header, drop it so that only the newest header is kept.
                if (sb.isNotEmpty()) {
                    var curr = sb.length - 1
                    while (curr > 0 && sb[curr].isWhitespace()) {
                        curr--
                    }
                    // curr now sits on the last non-whitespace character. Walking back to the
                    // previous '\n' finds the start of that line, so the check below sees whether
                    // the last kept line is an <h3 header.
                    var c = sb[curr]
                    while (curr != 0 && c != '\n') {
                        curr--
                        c = sb[curr]
                    }
                    if (c == '\n') {
                        curr++
                    }
                    if (sb.startsWith("<h3", curr)) { // header
                        sb.setLength(curr)
                    }
                }
                // The bound keeps lines[lineno + 3] in range. The header stays, and the four lines
                // after it (blank, any line, blank, the "Version … contains" paragraph) are
                // skipped.
                if (lineno < lineCount - 4 &&
                    // two blank lines directly after this line
                    lines[lineno].isBlank() && lines[lineno + 2].isBlank()
                ) {
                    // Check if the version being stripped is included
                    if (lines[lineno + 3].startsWith("<p><code translate") &&
                        lines[lineno + 3].contains("Version") &&
                        lines[lineno + 3].contains("contains")
                    ) {
                        sb.append(line).append('\n')
                        lineno += 4
                        continue
                    }
                }
            }

            // Strip this whole section
            if (line.startsWith("<p>") && line.endsWith("</p>")) {
                if (line.startsWith("<p><strong>") &&
                    line.endsWith("</strong></p>")
                ) {
                    val section = line.substringAfter("<strong>")
                        .substringBefore("</strong>").lowercase()
                    // Matching is exact on the lowercased bold text, so "Known Issues:" with a
                    // colon is not removed.
                    if (section in setOf("external contribution",
                            "dependency changes",
                            "documentation changes",
                            "known issue",
                            "bug fixes",
                            "external contributions",
                            "dependency update",
                            "known issues",
                            "new features",
                            "known bugs",
                            "packaging changes",
                            "known bug",
                            "dependency updates")
                    ) {
                        // Skip lines until the next one starting with <h or <p><strong>
                        while (lineno < lineCount) {
                            val peek = lines[lineno++]
                            if (peek.startsWith("<h") ||
                                peek.startsWith("<p><strong>")
                            ) {
                                // Step back so the main loop handles the header that ends the
                                // skipped section, rather than dropping it.
                                lineno-- // processed
                                break
                            }
                        }
                        continue
                    }
                }
            }
            sb.append(stripAospLinks(line)).append('\n')
        }

        // Drops the trailing '\n' added after the last line.
        return sb.toString().trimEnd()
    }

    private fun stripAospLinks(text: String): String {
        // Removes links to AOSP code reviews and to the issue tracker
        var current = text
        if (current.contains("<a href=")) {
            while (true) {
                var index =
                    current.indexOf("<a href=\"https://android-review.googlesource.com", 0)
                // Review links are removed first. Issue tracker links are only looked for once no
                // review link remains.
                if (index == -1) {
                    index = current.indexOf("<a href=\"https://issuetracker.google.com", 0)
                    if (index == -1) {
                        break
                    }
                }
                val endIndex = current.indexOf("</a>", index)
                if (endIndex == -1) {
                    break
                }
                // 4 is the length of "</a>". The link text is dropped along with the tag.
                current = current.substring(0, index) + current.substring(endIndex + 4)

                // A "(, )" is left over when the parentheses held several links;
                // remove both parens and the text between them
                if (index > 3 &&
                    index < current.length - 1 &&
                    current.startsWith("(, )", index - 3)
                ) {
                    // remove parens too
                    var start = index - 3
                    // and the whitespace
                    while (start > 0 && current[start - 1].isWhitespace()) {
                        start--
                    }
                    // The link's own ')' sits at index after the removal, so index + 1 drops it
                    // together with "(, " and the whitespace before it.
                    current = current.substring(0, start) +
                        current.substring(index + 1)
                } else if (index > 1 &&
                    index < current.length - 1 &&
                    current.startsWith("()", index - 1)
                ) {
                    // Just a () - remove both (and the whitespace before, but NOT after)
                    var start = index - 1
                    // and the whitespace
                    while (start > 0 && current[start - 1].isWhitespace()) {
                        start--
                    }
                    // "text (<a…>x</a>)" becomes "text" plus whatever followed the ')'.
                    current = current.substring(0, start) +
                        current.substring(index + 1)
                }
            }
            return current
        } else {
            return text
        }
    }

    fun stripMarkdownJunk(string: String): String {
        val pattern = Regex(
            "(" +
                    "\\s*\\(aosp/\\d+\\)" +
                    ")|(" +
                    "\\s*aosp/\\d+" +
                    ")|(" +
                    "\\s*\\(b/\\d+\\)" +
                    ")|(" +
                    "(, )?\\bb/\\d+" +
                    ")|(" +
                    "\\s*\\([0-9a-fA-F]{6}\\s*\\)" +
                    ")" +
                    "|(" +
                    "\\s*Version\\s+[0-9A-Za-z.-]+\\s+contains\\s+these\\s+commits." +
                    ")" +
                    "|(" +
                    "(January|February|March|April|May|June|July|August|September|October|November|December)" +
                    "\\s+\\d{1,2},\\s+\\d{4}" +
                    ")",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.MULTILINE, RegexOption.UNIX_LINES)
        )
        val sb = StringBuilder(string.length)
        var start = 0
        while (true) {
            // Only the gaps between matches are copied. For example, "Fix crash (b/123)" becomes
            // "Fix crash".
            val result = pattern.find(string, start) ?: break
            val startIndex = result.range.first
            val endIndex = result.range.last + 1
            sb.append(string.substring(start, startIndex))
            start = endIndex
        }
        sb.append(string.substring(start))

        val s = sb.toString()

        // Remove "(, )" and ", )" fragments left over on each line
        var string2 = s
        // Removing a bug reference from a list of several can leave "(, )" or ", )".
        string2 = string2.lines().joinToString(separator = "\n") { line ->
            line.replace("(, )", "").replace(", )", "").trimEnd()
        }

        // Get rid of empty lines in such a way that starting lines with "Version " will
        // have a blank line above each one
        sb.clear()
        // prev lags one line behind, so a line is written only once the next one is known. The
        // leading "" produces a newline that trim() removes.
        var prev = ""
        var prevWasVersion = false
        for (line in string2.lines()) {
            if (line.isBlank()) {
                continue
            }
            if (isVersionLine(line)) {
                // When two version lines are adjacent, the earlier one is never written, so only
                // the last of a run survives.
                if (!prevWasVersion) {
                    sb.append(prev).append('\n')
                }
                // A version line always gets exactly one blank line above it.
                if (!sb.endsWith("\n\n")) {
                    sb.append('\n')
                }
                prevWasVersion = true
            } else {
                sb.append(prev).append('\n')
                prevWasVersion = false
            }
            prev = line
        }
        sb.append(prev)

        string2 = sb.toString()

        return string2.trim()
    }

    private fun isEscapeChar(c: Char): Boolean {
        return c == '\'' || c == '`' || c == '"'
    }

    fun getWords(s: String, requireEscape: Boolean): Collection<String> {
        val words = LinkedHashSet<String>()
        addWords(words, s, requireEscape)
        // The set removes duplicates, and the result is a new sorted list.
        return words.sorted()
    }

    /**
     * Extracts identifiers or dangling words from the given string,
     * possibly requiring quotes
     */
    fun addWords(into: MutableSet<String>, s: String, requireEscape: Boolean, minLength: Int = if (requireEscape) 0 else 4) {
        var offset = 0
        val length = s.length
        while (offset < length) {
            val c = s[offset++]
            // With requireEscape, a word must start right after a quote or backtick. offset - 2 is
            // the character before c.
            if (c.isJavaIdentifierPart() && (!requireEscape || (offset > 1 && isEscapeChar(s[offset - 2])))) {
                // Matched! Pull words.
                val sb = StringBuilder()
                sb.append(c)
                while (offset < length) {
                    val d = s[offset++]
                    // Digits and underscores end the word, so "Column1" yields "Column".
                    if (!d.isLetter()) {
                        // Hit non-letter (e.g. a number); stop digesting here - e.g. "Column1" should be considered just as "Column"
                        break
                    }
                    sb.append(d)
                }
                // If we had to look for escapes, this should be an escaped word
                if ((!requireEscape || isEscapeChar(s[offset - 1])) &&
                    sb.length >= minLength
                ) {
                    into.add(sb.toString())
                }
            }
        }
    }

    // check for lines like "Version 1.2.0-alpha01"
    private fun isVersionLine(line: String): Boolean {
        if (line.startsWith("Version ")) {
            val length = line.length
            // 8 is the length of "Version ". A bare "Version " with nothing after it also counts
            // as a version line.
            for (i in 8 until length) {
                val c = line[i]
                if (!c.isLetterOrDigit() && c != '-' && c != '.') {
                    return false
                }
            }
            return true
        }
        return false
    }

}
