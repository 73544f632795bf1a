/*
 * Finds hex colour literals in source text and turns each into a Compose colour, paired with the
 * offset where the literal starts.
 */
package com.google.aiplugin.primitives

import androidx.compose.ui.graphics.Color

/** A colour written in source text, at [offset] of the text. */
data class ColorMatch(val offset: Int, val color: Color)

private val colorLiteral = Regex("""(?<![\w#])(?:#([0-9a-fA-F]{8}|[0-9a-fA-F]{6})\b|0x([0-9a-fA-F]{8})\b)""")

/**
 * The colours written in [text] as hex literals: "#RRGGBB" and "#AARRGGBB" (as in resources and
 * CSS) and "0xAARRGGBB" (as in Compose colours), in the order they appear.
 */
fun extractColorsFromText(text: String): List<ColorMatch> =
  colorLiteral.findAll(text).map { match ->
    val hex = match.groupValues[1].ifEmpty { match.groupValues[2] }
    /**
     * Six digits carry no alpha, so full opacity is or-ed in: "#336699" becomes 0xFF336699, while
     * eight digits are read as ARGB as they stand.
     */
    val argb = if (hex.length == 6) 0xFF000000L or hex.toLong(16) else hex.toLong(16)
    ColorMatch(match.range.first, Color(argb.toInt()))
  }.toList()
