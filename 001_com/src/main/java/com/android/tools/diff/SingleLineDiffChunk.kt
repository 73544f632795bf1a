/*
 * Holds one line of a diff with its range in the old text and in the new text, and squashes two
 * consecutive diffs line by line. A chunk from the first diff meets one from the second where its
 * new range matches the other's old range. Merging keeps the first chunk's old range and the
 * second's new range.
 */
package com.android.tools.diff

internal data class SingleLineDiffChunk(
    val type: LineType,
    val text: String,
    val separator: LineSeparator,

    val oldStart: Int,
    val oldLength: Int,

    val newStart: Int,
    val newLength: Int
) {
    /**
     * Compares this chunk's new range with other's old range, since both count lines of the same
     * intermediate text. Example: newStart 3 against other.oldStart 5 is before, and two
     * insertions of length 0 at the same start also count as before.
     */
    fun isStrictlyBefore(other: SingleLineDiffChunk): Boolean {
        return (newStart < other.oldStart // not touching
                || newStart == other.oldStart && newLength < other.oldLength // not conflicting
                || (newStart == other.oldStart && newLength == 0 && other.oldLength == 0)) // sorting insertions
    }

    fun merge(other: SingleLineDiffChunk): SingleLineDiffChunk? {
        return mergeLineTypes(type, other.type)?.let { mergedType ->
            SingleLineDiffChunk(
                mergedType,
                text, separator,
                oldStart, oldLength,
                other.newStart, other.newLength
            )
        }
    }

    companion object {
        /**
         * A line added and then removed gives null, so the pair leaves no line. Any pair not
         * listed throws IllegalStateException through error.
         */
        private fun mergeLineTypes(type1: LineType, type2: LineType): LineType? {
            return if (type1 == LineType.CONTEXT && type2 == LineType.CONTEXT) {
                LineType.CONTEXT
            } else if (type1 == LineType.CONTEXT && type2 == LineType.REMOVED) {
                LineType.REMOVED
            } else if (type1 == LineType.ADDED && type2 == LineType.CONTEXT) {
                LineType.ADDED
            } else if (type1 == LineType.ADDED && type2 == LineType.REMOVED) {
                null // no-change
            } else {
                error("Mathematically impossible squash combination: $type1 + $type2")
            }
        }
    }
}
