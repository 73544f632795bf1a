package com.android.studio.ml.npa.tools.import_.common

object AndroidResourceMigrationUtils {

    private val SANITIZE_FILENAME_REGEX = "[^a-zA-Z0-9_]".toRegex()

    /**
     * Sanitizes resource names to be valid Android resource names (lowercase, underscores).
     * Names starting with a digit get [fallbackPrefix] prepended.
     */
    fun sanitizeResourceName(rawName: String, fallbackPrefix: String = "ic_"): String {
        // Each disallowed character becomes one underscore, so "My Icon-2" becomes "my_icon_2".
        val sanitized = rawName.lowercase()
            .replace(SANITIZE_FILENAME_REGEX, "_")
        // Empty input has no first char and comes back empty without a prefix.
        val firstChar = sanitized.firstOrNull()
        val prefixedSanitized = if (firstChar?.isDigit() == true) {
            "${fallbackPrefix}${sanitized}"
        } else {
            sanitized
        }
        return prefixedSanitized
    }

    /**
     * Escapes XML special characters, quotes and newlines for Android string resources,
     * and escapes a leading '@' or '?' so it is not read as a resource reference.
     */
    fun escapeXml(str: String): String {
        // Ampersand is replaced first, so the entities added for angle brackets are not escaped a
        // second time.
        var escaped = str
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("'", "\\'")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")

        // The check runs after escaping, so only a real leading '@' or '?' gets the backslash, as
        // in "@home" becoming "\@home".
        if (escaped.startsWith("@") || escaped.startsWith("?")) {
            escaped = "\\" + escaped
        }
        return escaped
    }
}
