/*
 * Gives Swift source its editor colors in the IntelliJ platform. The platform gets a lexer from
 * getHighlightingLexer, runs it over the text, and then calls getTokenHighlights for each token
 * type it produces. getTokenHighlights looks the type up in ATTRIBUTES, a static map built once
 * from SwiftLexer.KEYWORD_TOKENS, SwiftTokenTypes and types declared on SwiftHighlightingLexer.
 * Each color key is registered under an "ANDROID_STUDIO_" name with a default language color as
 * its fallback, so color schemes without Swift entries still color tokens.
 */
package com.android.studio.ios.swift.highlighting

import com.android.studio.ios.swift.psi.SwiftLexer
import com.android.studio.ios.swift.psi.SwiftTokenTypes
import com.intellij.lexer.Lexer
import com.intellij.openapi.editor.DefaultLanguageHighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase
import com.intellij.psi.tree.IElementType

class SwiftSyntaxHighlighter : SyntaxHighlighterBase() {
    /**
     * A new SwiftHighlightingLexer is built on each call, so callers never share lexer state
     * through this method.
     */
    override fun getHighlightingLexer(): Lexer {
        return SwiftHighlightingLexer()
    }

    /**
     * A null or unmapped token type leaves key null, and pack(null) returns an empty array, so
     * that token keeps the plain text color.
     */
    override fun getTokenHighlights(tokenType: IElementType?): Array<TextAttributesKey> {
        val key = when (tokenType) {
            null -> null
            else -> ATTRIBUTES[tokenType]
        }
        return SyntaxHighlighterBase.pack(key)
    }

    companion object {
        /**
         * Each fallback decides the color whenever the active scheme has no entry under the
         * prefixed name.
         */
        val KEYWORD: TextAttributesKey = createKey("SWIFT_KEYWORD", DefaultLanguageHighlighterColors.KEYWORD)
        val STRING: TextAttributesKey = createKey("SWIFT_STRING", DefaultLanguageHighlighterColors.STRING)
        val NUMBER: TextAttributesKey = createKey("SWIFT_NUMBER", DefaultLanguageHighlighterColors.NUMBER)
        val LINE_COMMENT: TextAttributesKey = createKey("SWIFT_LINE_COMMENT", DefaultLanguageHighlighterColors.LINE_COMMENT)
        val BLOCK_COMMENT: TextAttributesKey = createKey("SWIFT_BLOCK_COMMENT", DefaultLanguageHighlighterColors.BLOCK_COMMENT)
        val DOC_COMMENT: TextAttributesKey = createKey("SWIFT_DOC_COMMENT", DefaultLanguageHighlighterColors.DOC_COMMENT)
        val OPERATOR: TextAttributesKey = createKey("SWIFT_OPERATOR", DefaultLanguageHighlighterColors.OPERATION_SIGN)
        val PARENTHESES: TextAttributesKey = createKey("SWIFT_PARENTHESES", DefaultLanguageHighlighterColors.PARENTHESES)
        val BRACKETS: TextAttributesKey = createKey("SWIFT_BRACKETS", DefaultLanguageHighlighterColors.BRACKETS)
        val BRACES: TextAttributesKey = createKey("SWIFT_BRACES", DefaultLanguageHighlighterColors.BRACES)
        val COMMA: TextAttributesKey = createKey("SWIFT_COMMA", DefaultLanguageHighlighterColors.COMMA)
        val SEMICOLON: TextAttributesKey = createKey("SWIFT_SEMICOLON", DefaultLanguageHighlighterColors.SEMICOLON)
        val DOT: TextAttributesKey = createKey("SWIFT_DOT", DefaultLanguageHighlighterColors.DOT)
        val ATTRIBUTE: TextAttributesKey = createKey("SWIFT_ATTRIBUTE", DefaultLanguageHighlighterColors.METADATA)
        /**
         * ATTRIBUTE and DIRECTIVE share the METADATA fallback, so they look the same until a
         * scheme sets one of them.
         */
        val DIRECTIVE: TextAttributesKey = createKey("SWIFT_DIRECTIVE", DefaultLanguageHighlighterColors.METADATA)
        val TYPE_DECLARATION: TextAttributesKey = createKey("SWIFT_TYPE_DECLARATION", DefaultLanguageHighlighterColors.CLASS_NAME)
        val PROTOCOL_DECLARATION: TextAttributesKey = createKey("SWIFT_PROTOCOL_DECLARATION", DefaultLanguageHighlighterColors.INTERFACE_NAME)
        val TYPE_REFERENCE: TextAttributesKey = createKey("SWIFT_TYPE_REFERENCE", DefaultLanguageHighlighterColors.CLASS_REFERENCE)
        /**
         * The fallback is a second, shared key that itself falls back to PARAMETER, so a scheme
         * entry under that shared name is used before PARAMETER.
         */
        val TYPE_PARAMETER: TextAttributesKey = createKey("SWIFT_TYPE_PARAMETER", TextAttributesKey.createTextAttributesKey("TYPE_PARAMETER_NAME_ATTRIBUTES", DefaultLanguageHighlighterColors.PARAMETER))
        val FUNCTION_DECLARATION: TextAttributesKey = createKey("SWIFT_FUNCTION_DECLARATION", DefaultLanguageHighlighterColors.FUNCTION_DECLARATION)
        val FUNCTION_CALL: TextAttributesKey = createKey("SWIFT_FUNCTION_CALL", DefaultLanguageHighlighterColors.FUNCTION_CALL)
        val PARAMETER: TextAttributesKey = createKey("SWIFT_PARAMETER", DefaultLanguageHighlighterColors.PARAMETER)
        val PROPERTY: TextAttributesKey = createKey("SWIFT_PROPERTY", DefaultLanguageHighlighterColors.INSTANCE_FIELD)
        val STATIC_PROPERTY: TextAttributesKey = createKey("SWIFT_STATIC_PROPERTY", DefaultLanguageHighlighterColors.STATIC_FIELD)
        /**
         * ENUM_CASE and STATIC_PROPERTY both fall back to STATIC_FIELD.
         */
        val ENUM_CASE: TextAttributesKey = createKey("SWIFT_ENUM_CASE", DefaultLanguageHighlighterColors.STATIC_FIELD)
        val GLOBAL_VARIABLE: TextAttributesKey = createKey("SWIFT_GLOBAL_VARIABLE", DefaultLanguageHighlighterColors.GLOBAL_VARIABLE)
        val LOCAL_VARIABLE: TextAttributesKey = createKey("SWIFT_LOCAL_VARIABLE", DefaultLanguageHighlighterColors.LOCAL_VARIABLE)
        val LABEL: TextAttributesKey = createKey("SWIFT_LABEL", DefaultLanguageHighlighterColors.LABEL)
        val STRING_ESCAPE: TextAttributesKey = createKey("SWIFT_STRING_ESCAPE", DefaultLanguageHighlighterColors.VALID_STRING_ESCAPE)
        val INTERPOLATED_EXPRESSION: TextAttributesKey = createKey("SWIFT_INTERPOLATED_EXPRESSION", DefaultLanguageHighlighterColors.IDENTIFIER)

        /**
         * For example, "SWIFT_KEYWORD" is registered as "ANDROID_STUDIO_SWIFT_KEYWORD".
         */
        private fun createKey(name: String, fallback: TextAttributesKey): TextAttributesKey {
            return TextAttributesKey.createTextAttributesKey("ANDROID_STUDIO_$name", fallback)
        }

        /**
         * Companion properties initialize in textual order, so this map must stay below the key
         * declarations; placed above them, it would store null values. If a type is put twice, the
         * later put wins, so an entry below can override a keyword mapping.
         */
        private val ATTRIBUTES: Map<IElementType, TextAttributesKey> = buildMap {
            SwiftLexer.KEYWORD_TOKENS.forEach { put(it, KEYWORD) }
            put(SwiftTokenTypes.STRING_LITERAL, STRING)
            put(SwiftTokenTypes.MULTILINE_STRING_LITERAL, STRING)
            put(SwiftTokenTypes.NUMBER_LITERAL, NUMBER)
            // The comment, attribute-name and directive-name types come from
            // SwiftHighlightingLexer, the lexer that getHighlightingLexer returns, rather than
            // from SwiftTokenTypes.
            put(SwiftHighlightingLexer.LINE_COMMENT, LINE_COMMENT)
            put(SwiftHighlightingLexer.BLOCK_COMMENT, BLOCK_COMMENT)
            put(SwiftHighlightingLexer.DOC_COMMENT, DOC_COMMENT)
            put(SwiftTokenTypes.OPERATOR, OPERATOR)
            // Assignment, arrow, "?" and "!" get the same color as general operators.
            put(SwiftTokenTypes.EQUALS, OPERATOR)
            put(SwiftTokenTypes.ARROW, OPERATOR)
            put(SwiftTokenTypes.QUESTION_MARK, OPERATOR)
            put(SwiftTokenTypes.EXCLAMATION_MARK, OPERATOR)
            put(SwiftTokenTypes.LPAREN, PARENTHESES)
            put(SwiftTokenTypes.RPAREN, PARENTHESES)
            put(SwiftTokenTypes.LBRACKET, BRACKETS)
            put(SwiftTokenTypes.RBRACKET, BRACKETS)
            put(SwiftTokenTypes.LBRACE, BRACES)
            put(SwiftTokenTypes.RBRACE, BRACES)
            put(SwiftTokenTypes.COMMA, COMMA)
            put(SwiftTokenTypes.SEMICOLON, SEMICOLON)
            put(SwiftTokenTypes.DOT, DOT)
            // The "@" sign and the attribute name that follows share one key, so both parts of an
            // attribute get the same color.
            put(SwiftTokenTypes.AT, ATTRIBUTE)
            put(SwiftHighlightingLexer.ATTRIBUTE_NAME, ATTRIBUTE)
            // The bare "#" sign, the conditional-compilation tokens and other directive names all
            // share the DIRECTIVE color.
            put(SwiftTokenTypes.POUND, DIRECTIVE)
            put(SwiftTokenTypes.POUND_IF, DIRECTIVE)
            put(SwiftTokenTypes.POUND_ELSE, DIRECTIVE)
            put(SwiftTokenTypes.POUND_ELSEIF, DIRECTIVE)
            put(SwiftTokenTypes.POUND_ENDIF, DIRECTIVE)
            put(SwiftHighlightingLexer.DIRECTIVE_NAME, DIRECTIVE)
        }
    }
}
