package com.android.studio.ios.swift.highlighting

import com.android.studio.ios.swift.SwiftLanguage
import com.android.studio.ios.swift.psi.SwiftLexer
import com.android.studio.ios.swift.psi.SwiftTokenTypes
import com.intellij.lexer.LexerBase
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType

/**
 * Wraps [SwiftLexer] for highlighting: splits comments into line, block and doc
 * comments, marks names after `@` and `#` as attribute and directive names, and
 * retypes contextual keywords that are used as ordinary names to
 * [SwiftTokenTypes.IDENTIFIER].
 */
class SwiftHighlightingLexer : LexerBase() {
    private val baseLexer = SwiftLexer()
    private var tokenType: IElementType? = null
    private var state = INITIAL_STATE

    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        // The base lexer always restarts from INITIAL_STATE; this lexer's own state bits are kept
        // separately, so a restart in mid-buffer resumes with the caller's state.
        baseLexer.start(buffer, startOffset, endOffset, INITIAL_STATE)
        state = initialState
        tokenType = computeTokenType()
    }

    override fun getState() = state
    override fun getTokenType() = tokenType
    override fun getTokenStart() = baseLexer.tokenStart
    override fun getTokenEnd() = baseLexer.tokenEnd
    override fun getBufferSequence(): CharSequence = baseLexer.bufferSequence
    override fun getBufferEnd() = baseLexer.bufferEnd

    override fun advance() {
        // At end of buffer there is nothing to advance past, so the state and token type stay as
        // they are.
        val previousType = baseLexer.tokenType ?: return
        val previousIsTrivia = previousType === TokenType.WHITE_SPACE ||
            previousType === SwiftTokenTypes.COMMENT

        // Across whitespace and comments only the AFTER_DOT bit carries over.
        var newState = when {
            previousIsTrivia -> state and AFTER_DOT
            previousType === SwiftTokenTypes.DOT -> AFTER_DOT
            previousType === SwiftTokenTypes.AT -> AFTER_AT
            previousType === SwiftTokenTypes.POUND -> AFTER_POUND
            else -> INITIAL_STATE
        }
        // A contextual keyword not preceded by `.` starts the lookahead bit; trivia
        // right after it keeps the bit set.
        val startsLookahead = CONTEXTUAL_KEYWORDS.contains(previousType) && state and AFTER_DOT == 0
        // The bit is tested on the old state, so it survives only while every token after the
        // keyword is whitespace or a comment.
        val continuesLookahead = previousIsTrivia && state and IN_LOOKAHEAD != 0
        if (startsLookahead || continuesLookahead) {
            newState = newState or IN_LOOKAHEAD
        }
        // The state must be updated before the base lexer moves on, because computeTokenType reads
        // it for the new token.
        state = newState
        baseLexer.advance()
        tokenType = computeTokenType()
    }

    private fun computeTokenType(): IElementType? {
        val baseType = baseLexer.tokenType ?: return null
        return when {
            baseType === SwiftTokenTypes.COMMENT -> commentType()
            // Attribute and directive checks come before the contextual-keyword check, so
            // `@available` or `#if` stays a single attribute or directive name even when the name
            // is a keyword.
            state and AFTER_AT != 0 && isNameToken(baseType) -> ATTRIBUTE_NAME
            state and AFTER_POUND != 0 && isNameToken(baseType) -> DIRECTIVE_NAME
            CONTEXTUAL_KEYWORDS.contains(baseType) && isUsedAsName(baseType) ->
                SwiftTokenTypes.IDENTIFIER
            else -> baseType
        }
    }

    // The base lexer has a single COMMENT type, so comments are classified by
    // prefix here. `///` and `/** */` both count as DOC_COMMENT.
    private fun commentType(): IElementType {
        val text = baseLexer.bufferSequence
        val start = baseLexer.tokenStart
        // The length bounds every prefix test, so a short comment at the end of the buffer never
        // reads past its own token.
        val length = baseLexer.tokenEnd - start
        return when {
            // `/**/` is an empty block comment, not a doc comment opener.
            text.startsWith(start, length, "/**") && !text.startsWith(start, length, "/**/") ->
                DOC_COMMENT
            text.startsWith(start, length, "///") -> DOC_COMMENT
            text.startsWith(start, length, "/*") -> BLOCK_COMMENT
            else -> LINE_COMMENT
        }
    }

    private fun isUsedAsName(type: IElementType): Boolean {
        // After `.` no lookahead is needed, because a member name is always an ordinary name.
        if (state and AFTER_DOT != 0) return true

        // Peek ahead and restore the base lexer afterwards.
        val saved = baseLexer.currentPosition
        try {
            // Skip whitespace and comments to reach the next significant token.
            do {
                baseLexer.advance()
            } while (baseLexer.tokenType === TokenType.WHITE_SPACE ||
                baseLexer.tokenType === SwiftTokenTypes.COMMENT)
            // A keyword at end of buffer counts as a name.
            val next = baseLexer.tokenType ?: return true
            return when (next) {
                // Before `in`, `{` or `}` only `async` and `reasync` stay keywords.
                SwiftTokenTypes.IN_KEYWORD,
                SwiftTokenTypes.LBRACE, SwiftTokenTypes.RBRACE,
                    -> type !== SwiftTokenTypes.ASYNC_KEYWORD &&
                        type !== SwiftTokenTypes.REASYNC_KEYWORD
                // Example: `unowned(safe)` keeps the keyword, while `lazy(` makes `lazy` a call to
                // a name.
                SwiftTokenTypes.LPAREN -> type !in KEYWORDS_TAKING_PARENS
                in NAME_FOLLOWERS -> true
                else -> false
            }
        } finally {
            // Restoring in finally also covers the early return at end of buffer.
            baseLexer.restore(saved)
        }
    }

    private fun CharSequence.startsWith(start: Int, length: Int, prefix: String) =
        length >= prefix.length && regionMatches(start, prefix, 0, prefix.length)

    companion object {
        private const val INITIAL_STATE = 0
        // Set when the previous non-trivia token was `.` — a member-access
        // position, where a contextual keyword is always used as an ordinary
        // name (covers `foo.actor`, implicit-member `.async`, `.package`, ...).
        private const val AFTER_DOT = 1
        // Each state is one bit so that IN_LOOKAHEAD can be combined with the others; getState
        // exposes this whole value.
        private const val AFTER_AT = 2
        private const val AFTER_POUND = 4
        // Set after a contextual keyword not preceded by `.`, and kept across the
        // whitespace and comments that follow it.
        private const val IN_LOOKAHEAD = 8

        val LINE_COMMENT = IElementType("SWIFT_LINE_COMMENT", SwiftLanguage)
        val BLOCK_COMMENT = IElementType("SWIFT_BLOCK_COMMENT", SwiftLanguage)
        val DOC_COMMENT = IElementType("SWIFT_DOC_COMMENT", SwiftLanguage)
        val ATTRIBUTE_NAME = IElementType("SWIFT_ATTRIBUTE_NAME", SwiftLanguage)
        val DIRECTIVE_NAME = IElementType("SWIFT_DIRECTIVE_NAME", SwiftLanguage)

        // A keyword in this set is retyped to IDENTIFIER only when isUsedAsName decides it is used
        // as a name.
        val CONTEXTUAL_KEYWORDS = setOf(
            SwiftTokenTypes.OPEN_KEYWORD, SwiftTokenTypes.PACKAGE_KEYWORD,
            SwiftTokenTypes.FINAL_KEYWORD, SwiftTokenTypes.OVERRIDE_KEYWORD,
            SwiftTokenTypes.WEAK_KEYWORD, SwiftTokenTypes.UNOWNED_KEYWORD,
            SwiftTokenTypes.LAZY_KEYWORD, SwiftTokenTypes.REQUIRED_KEYWORD,
            SwiftTokenTypes.OPTIONAL_KEYWORD, SwiftTokenTypes.MUTATING_KEYWORD,
            SwiftTokenTypes.NONMUTATING_KEYWORD, SwiftTokenTypes.CONVENIENCE_KEYWORD,
            SwiftTokenTypes.DYNAMIC_KEYWORD, SwiftTokenTypes.NONISOLATED_KEYWORD,
            SwiftTokenTypes.INDIRECT_KEYWORD, SwiftTokenTypes.DISTRIBUTED_KEYWORD,
            SwiftTokenTypes.ISOLATED_KEYWORD, SwiftTokenTypes.CONSUMING_KEYWORD,
            SwiftTokenTypes.BORROWING_KEYWORD, SwiftTokenTypes.SENDING_KEYWORD,
            SwiftTokenTypes.DISCARD_KEYWORD, SwiftTokenTypes.PREFIX_KEYWORD,
            SwiftTokenTypes.POSTFIX_KEYWORD, SwiftTokenTypes.INFIX_KEYWORD,
            SwiftTokenTypes.MACRO_KEYWORD, SwiftTokenTypes.ACTOR_KEYWORD,
            SwiftTokenTypes.PRECEDENCEGROUP_KEYWORD, SwiftTokenTypes.ASYNC_KEYWORD,
            SwiftTokenTypes.REASYNC_KEYWORD, SwiftTokenTypes.AWAIT_KEYWORD,
            SwiftTokenTypes.SOME_KEYWORD, SwiftTokenTypes.EXISTENTIAL_ANY_KEYWORD,
            SwiftTokenTypes.EACH_KEYWORD,
        )

        // Contextual keywords that stay keywords when followed by `(`.
        private val KEYWORDS_TAKING_PARENS = setOf(
            SwiftTokenTypes.OPEN_KEYWORD, SwiftTokenTypes.PACKAGE_KEYWORD,
            SwiftTokenTypes.UNOWNED_KEYWORD, SwiftTokenTypes.NONISOLATED_KEYWORD,
            SwiftTokenTypes.AWAIT_KEYWORD,
        )
        // After one of these tokens, a contextual keyword is treated as a name, as in `open = 1`
        // or `async: Bool`.
        private val NAME_FOLLOWERS = setOf(
            SwiftTokenTypes.EQUALS, SwiftTokenTypes.COLON, SwiftTokenTypes.DOT,
            SwiftTokenTypes.COMMA, SwiftTokenTypes.SEMICOLON, SwiftTokenTypes.RPAREN,
            SwiftTokenTypes.LBRACKET, SwiftTokenTypes.RBRACKET, SwiftTokenTypes.OPERATOR,
            SwiftTokenTypes.QUESTION_MARK, SwiftTokenTypes.EXCLAMATION_MARK,
            SwiftTokenTypes.AS_KEYWORD, SwiftTokenTypes.IS_KEYWORD,
        )

        // Identifiers and keywords both count as names after `@` or `#`.
        fun isNameToken(type: IElementType?): Boolean =
            type === SwiftTokenTypes.IDENTIFIER || type in SwiftLexer.KEYWORD_TOKENS
    }
}
