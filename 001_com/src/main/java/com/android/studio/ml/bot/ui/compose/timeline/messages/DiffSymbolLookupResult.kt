/*
 * Pairs an inspected document range with a resolved symbol, which may be null.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import com.intellij.openapi.util.TextRange

internal data class DiffSymbolLookupResult(
    val inspectedRangeInDoc: TextRange,
    val resolvedSymbol: ResolvedDiffSymbol?,
)
