/*
 * Applies semantic text-attribute keys to Swift leaf tokens as highlight infos during one analysis
 * pass. analyze stores the holder and the offset-to-key map, runs the action, and clears both
 * afterwards, so visit does nothing outside analyze. String literal leaves get highlights from
 * SwiftSemanticHighlighter.stringLiteralRanges, and other leaves get a key looked up by their
 * start offset.
 */
package com.android.studio.ios.swift.highlighting

import com.android.studio.ios.swift.psi.SwiftFile
import com.android.studio.ios.swift.psi.SwiftTokenTypes
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.HighlightInfoType
import com.intellij.codeInsight.daemon.impl.HighlightVisitor
import com.intellij.codeInsight.daemon.impl.analysis.HighlightInfoHolder
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.project.DumbAware
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** Applies the semantic keys from [SwiftSemanticHighlighter] to leaf tokens. */
class SwiftSemanticHighlightingVisitor : HighlightVisitor, DumbAware {
    private var holder: HighlightInfoHolder? = null
    /**
     * Keyed by absolute token start offset; filled only while analyze runs.
     */
    private var semanticKeys: Map<Int, TextAttributesKey> = emptyMap()

    override fun suitableForFile(psiFile: PsiFile) = psiFile is SwiftFile

    override fun analyze(
        psiFile: PsiFile, updateWholeFile: Boolean, holder: HighlightInfoHolder, action: Runnable,
    ): Boolean {
        this.holder = holder
        semanticKeys = SwiftSemanticHighlighter.semanticKeys(psiFile)
        try {
            action.run()
        } finally {
            this.holder = null
            semanticKeys = emptyMap()
        }
        return true
    }

    override fun visit(element: PsiElement) {
        val holder = holder ?: return
        val node = element.node ?: return
        // Only non-empty leaves get highlights; composite nodes return here.
        if (node.firstChildNode != null || node.textLength == 0) return
        val start = node.startOffset
        if (node.elementType === SwiftTokenTypes.STRING_LITERAL ||
            node.elementType === SwiftTokenTypes.MULTILINE_STRING_LITERAL) {
            val chars = node.chars
            for (range in SwiftSemanticHighlighter.stringLiteralRanges(chars)) {
                // Ranges are relative to the literal's text, so they are shifted by start: a range
                // 1..4 in a literal at offset 100 highlights 101..104.
                holder.add(createInfo(start + range.startOffset, start + range.endOffset, range.key))
            }
        } else {
            semanticKeys[start]?.let { holder.add(createInfo(start, start + node.textLength, it)) }
        }
    }

    /**
     * Returns a fresh instance, so copies share no holder or key map.
     */
    override fun clone(): HighlightVisitor = SwiftSemanticHighlightingVisitor()

    private fun createInfo(start: Int, end: Int, key: TextAttributesKey) =
        HighlightInfo.newHighlightInfo(SEMANTIC_HIGHLIGHTING).range(start, end).textAttributes(key).create()
}

/**
 * All infos use this type; the per-token key set in createInfo decides the colour.
 */
private val SEMANTIC_HIGHLIGHTING: HighlightInfoType = HighlightInfoType.HighlightInfoTypeImpl(
    HighlightInfoType.SYMBOL_TYPE_SEVERITY, DefaultLanguageHighlighterColors.IDENTIFIER,
)
