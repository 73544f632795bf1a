package com.android.studio.ml.suggestion

import com.intellij.openapi.editor.RangeMarker

/** A change committed to a document: the range its new text takes there, and the text it replaced. */
class AnchoredDiffChunk(val range: RangeMarker, val originalText: String)
