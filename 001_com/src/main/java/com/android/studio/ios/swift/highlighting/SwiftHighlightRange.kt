package com.android.studio.ios.swift.highlighting

import com.intellij.openapi.editor.colors.TextAttributesKey

/** A highlighted range: `(startOffset, endOffset, key)`. */
data class SwiftHighlightRange(val startOffset: Int, val endOffset: Int, val key: TextAttributesKey)
