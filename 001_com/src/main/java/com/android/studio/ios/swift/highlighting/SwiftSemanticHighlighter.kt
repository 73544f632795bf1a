/*
 * Computes per-token editor highlight keys for a Swift file from its PSI tree, and escape and
 * interpolation ranges inside a single string literal. computeSemanticKeys flattens the tree into
 * leaf tokens with absolute offsets and pairs braces and parentheses. buildScopeIndex then records
 * declared names per file, type and callable, and pre-keys generic parameters. One forward pass
 * over the leaves keeps a stack of brace scopes and a pending symbol map for the next control-flow
 * body, and records bindings from for, catch, case, let/var and accessors. Every other unkeyed
 * token goes to classify. All helpers write into one map keyed by leaf start offset, and the main
 * pass skips any offset that already has a key, so an earlier write always wins.
 */
package com.android.studio.ios.swift.highlighting

import com.android.studio.ios.swift.psi.SwiftLexer
import com.android.studio.ios.swift.psi.SwiftParser
import com.android.studio.ios.swift.psi.SwiftTokenTypes
import com.intellij.lang.ASTNode
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.HighlighterColors
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.psi.PsiFile
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager

/**
 * Syntax-based semantic highlighting for Swift files.
 *
 * There is no name resolution or type checking. Declarations are first indexed from the PSI tree
 * (file, type and callable scopes, static properties and enum cases); the leaf tokens are then
 * classified in a single pass that tracks the lexical block scopes and the bindings introduced by
 * control-flow headers, closures and property accessors.
 */
internal object SwiftSemanticHighlighter {

    private val LOG = Logger.getInstance(SwiftSemanticHighlighter::class.java)
    /**
     * One shared instance: addInterpolationRanges restarts its highlightingLexer for every
     * interpolation it scans, so every call uses the same lexer object.
     */
    private val syntaxHighlighter = SwiftSyntaxHighlighter()
    /**
     * Non-null marker that claims a token. Returning it stops the `?:` chain in classify so no
     * later rule colors the token. All marker entries are removed from the map just before
     * computeSemanticKeys returns.
     */
    private val NOT_HIGHLIGHTED: TextAttributesKey = HighlighterColors.NO_HIGHLIGHTING

    /**
     * Caps how far isPrecededByControlFlowKeywordBeforeBrace looks back. collectClosureSignature
     * also uses it to cap its forward search for a closure's `in`.
     */
    private const val MAX_CONTROL_FLOW_HEADER_LOOKBEHIND = 64
    /**
     * Nesting limit for string literals found inside interpolations. A literal deeper than this
     * produces no ranges at all.
     */
    private const val MAX_NESTED_STRING_DEPTH = 8

    /**
     * Declaration nodes whose name token gets TYPE_DECLARATION in declarationKey. Protocols are
     * left out because they get PROTOCOL_DECLARATION instead.
     */
    private val TYPE_DECLARATION_NODES = setOf(
        SwiftTokenTypes.SWIFT_CLASS_DECL, SwiftTokenTypes.SWIFT_STRUCT_DECL,
        SwiftTokenTypes.SWIFT_ENUM_DECL, SwiftTokenTypes.SWIFT_ACTOR_DECL,
        SwiftTokenTypes.SWIFT_TYPEALIAS_DECL, SwiftTokenTypes.SWIFT_ASSOCIATEDTYPE_DECL,
        SwiftTokenTypes.SWIFT_PRECEDENCEGROUP_DECL,
    )

    /**
     * Nodes that open a type scope in collectDeclarations. variableKey also uses them: a variable
     * under any of these is a property, otherwise a global.
     */
    private val MEMBER_CONTAINER_NODES = setOf(
        SwiftTokenTypes.SWIFT_CLASS_DECL, SwiftTokenTypes.SWIFT_STRUCT_DECL,
        SwiftTokenTypes.SWIFT_ENUM_DECL, SwiftTokenTypes.SWIFT_ACTOR_DECL,
        SwiftTokenTypes.SWIFT_PROTOCOL_DECL, SwiftTokenTypes.SWIFT_EXTENSION_DECL,
    )

    /**
     * Nodes that get a callable scope holding their generic and parameter names. Typealias and
     * associatedtype appear here and in TYPE_DECLARATION_NODES, so their generic parameters are
     * indexed while their names are still colored as types.
     */
    private val CALLABLE_OR_GENERIC_NODES = setOf(
        SwiftTokenTypes.SWIFT_FUNC_DECL, SwiftTokenTypes.SWIFT_INIT_DECL,
        SwiftTokenTypes.SWIFT_SUBSCRIPT_DECL, SwiftTokenTypes.SWIFT_MACRO_DECL,
        SwiftTokenTypes.SWIFT_TYPEALIAS_DECL, SwiftTokenTypes.SWIFT_ASSOCIATEDTYPE_DECL,
    )

    /**
     * In identifierKey's fallback, an identifier right after one of these keywords is taken as a
     * type declaration name.
     */
    private val TYPE_INTRODUCER_KEYWORDS = setOf(
        SwiftTokenTypes.CLASS_KEYWORD, SwiftTokenTypes.STRUCT_KEYWORD, SwiftTokenTypes.ENUM_KEYWORD,
        SwiftTokenTypes.ACTOR_KEYWORD, SwiftTokenTypes.TYPEALIAS_KEYWORD, SwiftTokenTypes.ASSOCIATEDTYPE_KEYWORD,
    )

    /**
     * Contextual keywords that keep their keyword color even when a `(` directly follows, as in
     * `unowned(safe)`. keywordKey uses this to avoid coloring them as calls.
     */
    private val MODIFIERS_WITH_DETAIL = setOf(
        SwiftTokenTypes.UNOWNED_KEYWORD,
        SwiftTokenTypes.NONISOLATED_KEYWORD,
    )

    // Keywords that are not classified as member references when they follow a `.`.
    private val MEMBER_KEYWORDS = setOf(SwiftTokenTypes.INIT_KEYWORD, SwiftTokenTypes.SELF_KEYWORD)

    /**
     * Tokens that may follow a keyword-spelled variable name. isVariableName accepts a keyword as
     * the declared name only when one of these, or nothing, follows it.
     */
    private val VARIABLE_NAME_FOLLOWERS = setOf(
        SwiftTokenTypes.COLON, SwiftTokenTypes.EQUALS, SwiftTokenTypes.COMMA,
        SwiftTokenTypes.LBRACE, SwiftTokenTypes.RBRACE, SwiftTokenTypes.SEMICOLON,
    )

    /**
     * Accessor names checked by isAccessor. isTrailingClosureCall also uses them: a `{` whose
     * first token is one of these is an accessor block, not a trailing closure.
     */
    private val ACCESSOR_NAMES = setOf("get", "set", "willSet", "didSet", "_read", "_modify")
    /**
     * Statements that can carry a label. isStatementLabel needs one of these right after `name:`.
     */
    private val LABELED_STATEMENT_KEYWORDS = setOf(
        SwiftTokenTypes.FOR_KEYWORD, SwiftTokenTypes.WHILE_KEYWORD, SwiftTokenTypes.REPEAT_KEYWORD,
        SwiftTokenTypes.SWITCH_KEYWORD, SwiftTokenTypes.IF_KEYWORD, SwiftTokenTypes.DO_KEYWORD,
    )
    /**
     * Keywords whose header is followed by a body brace that the main pass tracks as
     * nextControlFlowBraceIndex.
     */
    private val CONTROL_FLOW_HEADER_KEYWORDS = setOf(
        SwiftTokenTypes.IF_KEYWORD, SwiftTokenTypes.GUARD_KEYWORD, SwiftTokenTypes.WHILE_KEYWORD,
        SwiftTokenTypes.FOR_KEYWORD, SwiftTokenTypes.SWITCH_KEYWORD, SwiftTokenTypes.CATCH_KEYWORD,
    )

    // A `.member` preceded by one of these tokens is an implicit member expression.
    private val IMPLICIT_MEMBER_PRECEDERS = setOf(
        SwiftTokenTypes.EQUALS, SwiftTokenTypes.LPAREN, SwiftTokenTypes.LBRACKET, SwiftTokenTypes.COMMA,
        SwiftTokenTypes.COLON, SwiftTokenTypes.RETURN_KEYWORD, SwiftTokenTypes.CASE_KEYWORD,
        SwiftTokenTypes.OPERATOR, SwiftTokenTypes.QUESTION_MARK,
    )

    /**
     * Tokens after which a bare contextual keyword sits in a value position. keywordKey then shows
     * it as a plain name rather than a keyword.
     */
    private val VALUE_PRECEDERS = setOf(
        SwiftTokenTypes.LPAREN, SwiftTokenTypes.LBRACKET, SwiftTokenTypes.COMMA,
        SwiftTokenTypes.EQUALS, SwiftTokenTypes.OPERATOR, SwiftTokenTypes.RETURN_KEYWORD,
    )

    /**
     * Tokens that must follow such a bare contextual keyword, or the end of the file, for
     * keywordKey to treat it as a value.
     */
    private val VALUE_FOLLOWERS = setOf(
        SwiftTokenTypes.RPAREN, SwiftTokenTypes.RBRACKET, SwiftTokenTypes.RBRACE,
        SwiftTokenTypes.COMMA, SwiftTokenTypes.SEMICOLON, SwiftTokenTypes.OPERATOR,
    )

    /** Per-file declaration tables, built before the classification pass. */
    private class ScopeIndex(
        val fileScope: Map<String, TextAttributesKey>,
        val typeScopes: Map<ASTNode, Map<String, TextAttributesKey>>,
        val callableScopes: Map<ASTNode, Map<String, TextAttributesKey>>,
        val staticProperties: Set<String>,
        val enumCases: Set<String>,
    ) {
        // Resolves a name from the innermost place outward. Block scopes come first, newest to
        // oldest; then the node's AST ancestors, callable scope before type scope at each level;
        // then the file scope. The first hit wins, so a parameter `x` of a method hides a property
        // `x` of its type, and a closure parameter hides both.
        fun lookup(node: ASTNode, name: String, blockScopes: ArrayDeque<BlockScope>): TextAttributesKey? {
            for (scope in blockScopes.asReversed()) {
                scope.symbols[name]?.let { return it }
            }
            var cur: ASTNode? = node
            // The walk stops before the FILE node, so file-level names are reached only through
            // fileScope after every enclosing scope has missed.
            while (cur != null && cur.elementType != SwiftTokenTypes.FILE) {
                callableScopes[cur]?.get(name)?.let { return it }
                typeScopes[cur]?.get(name)?.let { return it }
                cur = cur.treeParent
            }
            return fileScope[name]
        }

        // Answers only whether the name is a generic parameter of some enclosing declaration.
        // Block scopes are ignored, and a nearer scope holding the name with another key does not
        // stop the outward walk.
        fun lookupTypeParameter(node: ASTNode, name: String): TextAttributesKey? {
            var cur: ASTNode? = node
            while (cur != null && cur.elementType != SwiftTokenTypes.FILE) {
                if (callableScopes[cur]?.get(name) == SwiftSyntaxHighlighter.TYPE_PARAMETER) {
                    return SwiftSyntaxHighlighter.TYPE_PARAMETER
                }
                if (typeScopes[cur]?.get(name) == SwiftSyntaxHighlighter.TYPE_PARAMETER) {
                    return SwiftSyntaxHighlighter.TYPE_PARAMETER
                }
                cur = cur.treeParent
            }
            return null
        }
    }

    /**
     * closeBraceLeafIndex is the leaf index of the matching `}`, or leaves.size when the brace is
     * unmatched. The main pass pops the scope once it moves past that index.
     */
    private class BlockScope(
        val closeBraceLeafIndex: Int,
        val symbols: MutableMap<String, TextAttributesKey> = HashMap(),
    )

    // ---- Public entry points ----

    fun semanticKeys(file: PsiFile): Map<Int, TextAttributesKey> =
        CachedValuesManager.getCachedValue(file) {
            /**
             * Any exception while computing, other than control flow, is logged and replaced by an
             * empty map. The file then shows only lexer-based colors.
             */
            val result = try {
                computeSemanticKeys(file.node)
            } catch (e: Exception) {
                // Control-flow exceptions such as cancellation must propagate to the platform, not
                // be logged and swallowed.
                if (e is ControlFlowException) throw e
                // Fall back to no semantic keys.
                LOG.warn("Failed to compute semantic Swift highlighting", e)
                emptyMap()
            }
            /**
             * The cached map depends on the file, so it is dropped and rebuilt when the file
             * changes.
             */
            CachedValueProvider.Result.create(result, file)
        }

    /** Splits a string literal into escape-sequence ranges and the highlighted tokens of its
     * interpolations, including nested literals. */
    fun stringLiteralRanges(text: CharSequence): List<SwiftHighlightRange> {
        // Offsets in the returned ranges are relative to the given literal text, which starts with
        // its own pounds and quotes. Scanning starts at nesting depth 0.
        val out = ArrayList<SwiftHighlightRange>()
        addStringRanges(text, 0, text.length, out, 0)
        return out
    }

    private fun addInterpolationRanges(
        text: CharSequence,
        start: Int,
        end: Int,
        out: MutableList<SwiftHighlightRange>,
        depth: Int,
    ) {
        // Restarting with initial state 0 lexes the interpolated expression as ordinary code,
        // limited to the range start until end.
        val lexer = syntaxHighlighter.highlightingLexer
        lexer.start(text, start, end, 0)
        while (true) {
            // A null token type means the lexer has reached end.
            val tokenType = lexer.tokenType ?: break
            val tokenStart = lexer.tokenStart
            val tokenEnd = lexer.tokenEnd
            if (tokenType != TokenType.WHITE_SPACE) {
                // A string literal inside the expression is scanned again for its own escapes and
                // interpolations, one level deeper. Past MAX_NESTED_STRING_DEPTH it gets no
                // ranges.
                if (tokenType === SwiftTokenTypes.STRING_LITERAL || tokenType === SwiftTokenTypes.MULTILINE_STRING_LITERAL) {
                    if (depth < MAX_NESTED_STRING_DEPTH) addStringRanges(text, tokenStart, tokenEnd, out, depth + 1)
                } else {
                    // The last highlight key of the token is used. Tokens with no key, such as
                    // plain identifiers, still get INTERPOLATED_EXPRESSION, so the whole
                    // interpolation stays visibly marked.
                    val key = syntaxHighlighter.getTokenHighlights(tokenType).lastOrNull()
                        ?: SwiftSyntaxHighlighter.INTERPOLATED_EXPRESSION
                    out.add(SwiftHighlightRange(tokenStart, tokenEnd, key))
                }
            }
            lexer.advance()
        }
    }

    private fun addStringRanges(
        text: CharSequence,
        start: Int,
        end: Int,
        out: MutableList<SwiftHighlightRange>,
        depth: Int,
    ) {
        // Counts leading `#` characters of a raw string. Escapes must then repeat the same count
        // after the backslash. In `#"a\#(x)"#` pounds is 1, so `\#(` opens an interpolation while
        // a plain `\(` would be literal text.
        var pounds = 0
        while (start + pounds < end && text[start + pounds] == '#') pounds++
        // A `/` after the pounds starts a regex literal, which has no string escapes.
        if (start + pounds < end && text[start + pounds] == '/') return

        var i = start + pounds
        // Skips the opening quotes, one for a single-line literal or three for a multiline one.
        // Closing quotes are later scanned as ordinary characters and never matched.
        while (i < end && text[i] == '"') i++

        while (i < end) {
            // A backslash counts as an escape only when the required pounds follow it. With pounds
            // 0, hasPounds is true even when the backslash is the last character.
            if (text[i] == '\\' && hasPounds(text, i + 1, pounds, end)) {
                val escapeStart = i
                // Index of the character right after the backslash and its pounds. It is either
                // `(` for an interpolation or the escape letter.
                val escapeMarkerEnd = i + 1 + pounds
                // A trailing backslash with nothing after it ends the scan without a range.
                if (escapeMarkerEnd >= end) break
                if (text[escapeMarkerEnd] == '(') {
                    val expressionStart = escapeMarkerEnd + 1
                    // For `"a\(b)c"`, escapeStart is 2, expressionStart is 4 and
                    // findInterpolationEnd returns 5. The output is the escape `\(` at 2..4, the
                    // tokens of `b` at 4..5 and the escape `)` at 5..6, and scanning resumes at 6.
                    val interpolationEnd = findInterpolationEnd(text, expressionStart, end)
                    out.add(SwiftHighlightRange(escapeStart, expressionStart, SwiftSyntaxHighlighter.STRING_ESCAPE))
                    if (expressionStart < interpolationEnd) addInterpolationRanges(text, expressionStart, interpolationEnd, out, depth)
                    if (interpolationEnd < end) {
                        out.add(SwiftHighlightRange(interpolationEnd, interpolationEnd + 1, SwiftSyntaxHighlighter.STRING_ESCAPE))
                        i = interpolationEnd + 1
                    } else {
                        // An unclosed interpolation runs to end, so its `)` gets no escape range.
                        i = end
                    }
                    continue
                }
                val tagStart = escapeMarkerEnd
                var tagEnd = tagStart + 1
                if (text[tagStart] == 'u' && tagEnd < end && text[tagEnd] == '{') {
                    var j = tagEnd
                    while (j < end && text[j] != '}' && text[j] != '"') j++
                    if (j < end && text[j] == '}') tagEnd = j + 1
                }
                out.add(SwiftHighlightRange(escapeStart, tagEnd, SwiftSyntaxHighlighter.STRING_ESCAPE))
                i = tagEnd
                continue
            }
            i++
        }
    }

    /**
     * True when `pounds` consecutive `#` characters start at offset without passing end. A zero
     * count is always true when offset is at most end.
     */
    private fun hasPounds(text: CharSequence, offset: Int, pounds: Int, end: Int): Boolean {
        if (offset + pounds > end) return false
        for (k in 0 until pounds) if (text[offset + k] != '#') return false
        return true
    }

    /**
     * Returns the index of the `)` that closes an interpolation whose `(` is just before from.
     * Nested parentheses are counted, and string literals, raw ones included, are skipped whole so
     * their parentheses do not count. Returns end when the closing `)` is never found.
     */
    private fun findInterpolationEnd(text: CharSequence, from: Int, end: Int): Int {
        var depth = 1
        var i = from
        while (i < end) {
            when (text[i]) {
                '"' -> { i = skipNestedStringLiteral(text, i, 0, end); continue }
                '#' -> {
                    // A run of `#` that is not followed by a quote is not a raw string. Scanning
                    // then moves on by a single character.
                    var hashes = 0
                    while (i + hashes < end && text[i + hashes] == '#') hashes++
                    if (i + hashes < end && text[i + hashes] == '"') {
                        i = skipNestedStringLiteral(text, i, hashes, end)
                        continue
                    }
                }
                '(' -> depth++
                ')' -> { depth--; if (depth == 0) return i }
            }
            i++
        }
        return end
    }

    /**
     * Returns the index just past the closing delimiter of the literal whose pounds begin at
     * start. A single-line literal that hits a newline first stops there and returns the newline's
     * index. Reaching end returns end.
     */
    private fun skipNestedStringLiteral(text: CharSequence, start: Int, pounds: Int, end: Int): Int {
        val q = start + pounds
        // Three quotes right after the pounds mark a multiline literal, which only a matching
        // triple quote can close. Newlines inside it do not end the scan.
        val multiline = q + 2 < end && text[q] == '"' && text[q + 1] == '"' && text[q + 2] == '"'
        var i = if (multiline) q + 3 else q + 1
        while (i < end && (multiline || text[i] != '\n')) {
            if (multiline) {
                val run = SwiftLexer.multilineClosingQuoteCount(text, i, pounds, end)
                // A non-negative result from SwiftLexer.multilineClosingQuoteCount is taken as a
                // closing delimiter at i. The returned index skips three quotes, that count and
                // the pounds.
                if (run >= 0) return i + 3 + run + pounds
            } else if (text[i] == '"' && hasPounds(text, i + 1, pounds, end)) {
                return i + 1 + pounds
            }
            // Escapes are skipped so an escaped quote cannot close the literal. An interpolation
            // is skipped up to its `)`, so quotes inside its expression do not count either.
            if (text[i] == '\\' && hasPounds(text, i + 1, pounds, end)) {
                val afterPounds = i + 1 + pounds
                if (afterPounds < end) {
                    if (text[afterPounds] == '(') {
                        val interpolationEnd = findInterpolationEnd(text, afterPounds + 1, end)
                        i = if (interpolationEnd < end) interpolationEnd + 1 else end
                    } else {
                        i = afterPounds + 1
                    }
                    continue
                }
            }
            i++
        }
        return i
    }

    private fun computeSemanticKeys(root: ASTNode): Map<Int, TextAttributesKey> {
        // Leaf offsets are absolute within this text. The `#if` handling searches it for the end
        // of the condition line.
        val text = root.chars
        val leaves = collectLeaves(root)
        val keys = HashMap<Int, TextAttributesKey>()

        // Both tables map every delimiter's leaf index to its partner, which lets later scans jump
        // over whole groups in one step.
        val matchingBrace = computeMatchingDelimiters(leaves, SwiftTokenTypes.LBRACE, SwiftTokenTypes.RBRACE)
        val matchingParen = computeMatchingDelimiters(leaves, SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN)
        // Must run before the main pass: it already writes keys for generic parameter lists, and
        // the pass then leaves those tokens alone.
        val scopeIndex = buildScopeIndex(root, leaves, keys)

        // Stack of open brace scopes, innermost last. lookup reads it newest first.
        val blockScopes = ArrayDeque<BlockScope>()
        // Bindings collected from a header that are not yet visible in any scope, such as for-loop
        // variables, catch names and accessor parameters. The next qualifying `{` takes them.
        // Until then identifierKey and keywordKey consult them directly, so in `if let x = a, x >
        // 0 {` the second `x` resolves before the body exists.
        val nextBraceSymbols = HashMap<String, TextAttributesKey>()
        // Leaf index just past the current import path. Leaves before it are left without semantic
        // keys.
        var importEnd = -1
        // Text offset where the current `#if` or `#elseif` condition line ends. Leaves starting
        // before it are not classified.
        var conditionExclusiveEnd = -1
        // Leaf index of the body brace of the control-flow header being read, or -1 when none is
        // pending.
        var nextControlFlowBraceIndex = -1

        for (i in leaves.indices) {
            // Uses `>` so the closing `}` itself still sees its own scope. Several scopes can
            // close at the same point after nested blocks.
            while (blockScopes.isNotEmpty() && i > blockScopes.last().closeBraceLeafIndex) blockScopes.removeLast()
            val leaf = leaves[i]

            when (leaf.type) {
                SwiftTokenTypes.LBRACE -> {
                    // An unmatched `{` gets a scope that lasts to the end of the file.
                    val close = matchingBrace[i].let { if (it != -1) it else leaves.size }
                    val scope = BlockScope(close)
                        // Pending bindings attach to the header's own body brace, not to a nested `{`
                        // inside the header.
                        if (nextBraceSymbols.isNotEmpty() && (nextControlFlowBraceIndex == -1 || i == nextControlFlowBraceIndex)) {
                            scope.symbols.putAll(nextBraceSymbols)
                            nextBraceSymbols.clear()
                        }
                        // Reaching the awaited body brace clears the target even when no bindings
                        // were collected, so a later unrelated brace cannot be taken for it.
                        if (i == nextControlFlowBraceIndex) nextControlFlowBraceIndex = -1
                    // Every brace is checked for a closure signature. Capture and parameter names
                    // go into this new scope, and it is pushed only afterwards, so capture lookups
                    // see the enclosing scopes and not the closure itself.
                    collectClosureSignature(leaves, i, close, keys, scope.symbols, scopeIndex, blockScopes)
                    blockScopes.addLast(scope)
                }
                SwiftTokenTypes.POUND_IF, SwiftTokenTypes.POUND_ELSEIF -> {
                    // The condition of `#if` or `#elseif` runs to the end of its line, or to the
                    // end of the file when no newline follows.
                    val lineEnd = text.indexOf('\n', leaf.end).let { if (it == -1) text.length else it }
                    conditionExclusiveEnd = lineEnd
                }
                else -> {
                    if (leaf.start >= conditionExclusiveEnd) {
                        if (leaf.type === SwiftTokenTypes.IMPORT_KEYWORD) {
                            // The import path is claimed here so module names are not colored as
                            // types or variables.
                            importEnd = importPathEnd(leaves, i)
                        } else if (i >= importEnd) {
                            // Skips keywords that are the names of parameter nodes, such as an
                            // argument label spelled `for`. Only headers that really have a body
                            // brace set the pending target.
                            if (leaf.type in CONTROL_FLOW_HEADER_KEYWORDS && leaf.node.treeParent?.elementType != SwiftTokenTypes.PARAMETER) {
                                val bodyBrace = findControlFlowBodyBrace(leaves, i, matchingParen, matchingBrace)
                                if (bodyBrace != -1) {
                                    nextControlFlowBraceIndex = bodyBrace
                                    when (leaf.type) {
                                        SwiftTokenTypes.FOR_KEYWORD -> collectForLoopBindings(leaves, i, bodyBrace, keys, nextBraceSymbols)
                                        SwiftTokenTypes.CATCH_KEYWORD -> collectCatchBindings(leaves, i, bodyBrace, keys, nextBraceSymbols)
                                        else -> {}
                                    }
                                }
                            } else if (leaf.type === SwiftTokenTypes.CASE_KEYWORD && leaf.node.treeParent?.elementType != SwiftTokenTypes.DECLARATION) {
                                // `case` outside an enum declaration is a pattern. Its bindings
                                // belong to the pending body when the case sits in a header such
                                // as `if case .some(let x) = y {`. Otherwise they belong to the
                                // current block, as for a `switch` case.
                                val targetScope = if (nextControlFlowBraceIndex != -1 && i < nextControlFlowBraceIndex) nextBraceSymbols else blockScopes.lastOrNull()?.symbols
                                collectCasePatternBindings(leaves, i, matchingParen, keys, targetScope)
                            } else if ((leaf.type === SwiftTokenTypes.LET_KEYWORD || leaf.type === SwiftTokenTypes.VAR_KEYWORD) && leaf.node.treeParent?.elementType != SwiftTokenTypes.SWIFT_VARIABLE_DECLARATION) {
                                // A guard binding stays visible after the guard statement, so it
                                // goes into the enclosing block rather than into the else body.
                                val isGuardBinding = isInsideGuardHeader(leaves, i, nextControlFlowBraceIndex)
                                val targetScope = when {
                                    isGuardBinding -> blockScopes.lastOrNull()?.symbols
                                    nextControlFlowBraceIndex != -1 && i < nextControlFlowBraceIndex -> nextBraceSymbols
                                    else -> blockScopes.lastOrNull()?.symbols
                                }
                                // Handles the let/var tokens that the parser did not place under a
                                // variable declaration node, such as optional bindings in headers.
                                collectLocalVariableBindings(leaves, i, matchingParen, keys, targetScope)
                            } else {
                                // Tokens keyed by an earlier collector are not reclassified. An
                                // accessor name keyed that way must still register its implicit
                                // parameter for the body that follows.
                                if (keys.containsKey(leaf.start)) {
                                    if (leaf.type === SwiftTokenTypes.IDENTIFIER && isAccessor(leaves, i)) {
                                        collectAccessorParameter(leaves, i, keys, nextBraceSymbols)
                                    }
                                } else {
                                    // A null result leaves the token without a semantic key, so
                                    // only the lexer colors it.
                                    classify(leaves, i, keys, scopeIndex, blockScopes, nextBraceSymbols, nextControlFlowBraceIndex, matchingParen, matchingBrace)
                                        ?.let { keys[leaf.start] = it }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Drops every NOT_HIGHLIGHTED claim, so the map that is returned holds only real keys.
        keys.values.removeAll { it == NOT_HIGHLIGHTED }
        return keys
    }

    /**
     * Pairs delimiters with a stack of open indices. For leaves `{ ( ) }` at 0..3 it stores 0↔3
     * and 1↔2. Unmatched openers stay -1, and a closer with an empty stack is ignored. The stack
     * never holds more than leaves.size entries, so its size always suffices.
     */
    private fun computeMatchingDelimiters(leaves: List<Leaf>, open: IElementType, close: IElementType): IntArray {
        val result = IntArray(leaves.size) { -1 }
        val stack = IntArray(leaves.size)
        var top = 0
        for (i in leaves.indices) {
            when (leaves[i].type) {
                open -> stack[top++] = i
                close -> if (top > 0) { val o = stack[--top]; result[o] = i; result[i] = o }
            }
        }
        return result
    }

    private fun buildScopeIndex(
        root: ASTNode,
        leaves: List<Leaf>,
        keys: MutableMap<Int, TextAttributesKey>,
    ): ScopeIndex {
        val fileScope = HashMap<String, TextAttributesKey>()
        val typeScopes = HashMap<ASTNode, MutableMap<String, TextAttributesKey>>()
        val callableScopes = HashMap<ASTNode, MutableMap<String, TextAttributesKey>>()
        val membersByTypeName = HashMap<String, MutableMap<String, TextAttributesKey>>()
        val staticProperties = HashSet<String>()
        val enumCases = HashSet<String>()
        // Lets collectGenericParameters go from the `<` node to its position in the leaf list and
        // scan the parameter tokens in order.
        val leafIndexByNode = HashMap<ASTNode, Int>(leaves.size * 2)
        for (i in leaves.indices) leafIndexByNode[leaves[i].node] = i
        collectDeclarations(typeScopes, leaves, leafIndexByNode, keys, callableScopes, staticProperties, membersByTypeName, fileScope, enumCases, root, null, null)
        // Share members between all containers with the same type name (a type and its extensions);
        // names already present in a container's own scope keep their key.
        for ((node, scope) in typeScopes) {
            // Only containers with a simple or dotted name share members. `struct Point { var x }`
            // and `extension Point` end up with the same `x` key, while a nested `struct Inner` is
            // filed under "Inner", not under its outer type's name.
            val name = extractContainerTypeName(node) ?: continue
            val members = membersByTypeName[name] ?: continue
            for ((memberName, memberRole) in members) scope.putIfAbsent(memberName, memberRole)
        }
        return ScopeIndex(fileScope, typeScopes, callableScopes, staticProperties, enumCases)
    }

    private fun extractContainerTypeName(node: ASTNode): String? {
        if (node.elementType === SwiftTokenTypes.SWIFT_EXTENSION_DECL) {
            // For an extension, reads the dotted path after the keyword, alternating name and `.`.
            // `extension A.B` yields "A.B", and the first token that breaks the pattern ends it.
            val first = firstSignificantChild(node)?.let { nextSignificantSibling(it) }
            val builder = StringBuilder()
            var expectingName = true
            var current = first
            while (current != null) {
                if (expectingName) {
                    if (!SwiftHighlightingLexer.isNameToken(current.elementType)) break
                    builder.append(cleanIdentifier(current.text))
                } else {
                    if (current.elementType !== SwiftTokenTypes.DOT) break
                    builder.append('.')
                }
                expectingName = !expectingName
                current = nextSignificantSibling(current)
            }
            return builder.toString().takeIf { it.isNotEmpty() }
        }
        // Other containers are named by the token right after their first significant child. A
        // non-name token there yields null.
        val keyword = firstSignificantChild(node) ?: return null
        val nameNode = nextSignificantSibling(keyword) ?: return null
        return if (SwiftHighlightingLexer.isNameToken(nameNode.elementType)) cleanIdentifier(nameNode.text) else null
    }

    /**
     * Collects the names bound by one declaration node, stopping at the first `:`, type
     * annotation, `=`, `{` or `[`. Wildcards are skipped. A keyword counts as a name only when
     * isVariableName accepts it as the declared name.
     */
    private fun extractDeclaredVariableNames(declNode: ASTNode): List<String> {
        val names = ArrayList<String>(2)
        var child: ASTNode? = declNode.firstChildNode
        while (child != null) {
            val type = child.elementType
            if (type === SwiftTokenTypes.COLON || type === SwiftTokenTypes.TYPE_ANNOTATION ||
                type === SwiftTokenTypes.EQUALS || type === SwiftTokenTypes.LBRACE ||
                type === SwiftTokenTypes.LBRACKET) break
            when {
                type === TokenType.WHITE_SPACE || type === SwiftTokenTypes.COMMENT -> {}
                type === SwiftTokenTypes.VAR_KEYWORD || type === SwiftTokenTypes.LET_KEYWORD -> {}
                type === SwiftTokenTypes.IDENTIFIER && !isWildcard(child) -> names.add(cleanIdentifier(child.text))
                SwiftLexer.KEYWORD_TOKENS.contains(type) && isVariableName(declNode, child) -> names.add(cleanIdentifier(child.text))
            }
            child = child.treeNext
        }
        return names
    }

    /** Parses `<T, U: Proto>` generic parameters and registers them as type parameters. */
    private fun collectGenericParameters(
        declNode: ASTNode,
        leaves: List<Leaf>,
        leafIndexByNode: Map<ASTNode, Int>,
        keys: MutableMap<Int, TextAttributesKey>,
        scope: MutableMap<String, TextAttributesKey>,
    ) {
        // Positions prev on the token after the declaration keyword. For an init, an optional `?`
        // or `!` is skipped. A subscript's `<` follows the keyword directly. Other declarations
        // skip their name, and for operator functions also operator-name tokens, stopping at a `<`
        // operator. For `func map<T>(` prev ends on `<`.
        var prev = firstSignificantChild(declNode) ?: return
        prev = nextSignificantSibling(prev) ?: return

        if (declNode.elementType === SwiftTokenTypes.SWIFT_INIT_DECL) {
            if (prev.elementType === SwiftTokenTypes.QUESTION_MARK || prev.elementType === SwiftTokenTypes.EXCLAMATION_MARK)
                prev = nextSignificantSibling(prev) ?: return
        } else if (declNode.elementType !== SwiftTokenTypes.SWIFT_SUBSCRIPT_DECL) {
            prev = nextSignificantSibling(prev) ?: return
            while (prev.elementType in SwiftTokenTypes.OPERATOR_NAME_TOKENS &&
                !(prev.elementType === SwiftTokenTypes.OPERATOR && prev.text == "<"))
                prev = nextSignificantSibling(prev) ?: return
        }

        // Without a `<` OPERATOR token at that point the declaration is not generic and nothing is
        // recorded.
        if (prev.elementType !== SwiftTokenTypes.OPERATOR || prev.text != "<") return
        val startIndex = leafIndexByNode[prev] ?: return
        var angleDepth = 0
        var expectingParameterName = true

        var i = startIndex
        outer@ while (i < leaves.size) {
            val leaf = leaves[i]
            when {
                // A brace or semicolon ends the scan even when the angle brackets never close.
                leaf.type === SwiftTokenTypes.LBRACE || leaf.type === SwiftTokenTypes.RBRACE || leaf.type === SwiftTokenTypes.SEMICOLON -> break@outer
                leaf.type === SwiftTokenTypes.OPERATOR -> {
                    val text = leaf.node.text
                    when {
                        text == "<" -> { angleDepth++; if (angleDepth == 1) expectingParameterName = true }
                        // A token made only of `>` lowers the depth by its length, so `>>` closes
                        // two levels at once. Depth zero or below ends the list.
                        text.all { it == '>' } -> { angleDepth -= text.length; if (angleDepth <= 0) break@outer }
                    }
                }
            }
            // At depth 1, the first identifier after `<` or `,` is a new parameter. Identifiers
            // after `:` or `=` are constraints or defaults, looked up in the scope and otherwise
            // shown as types. In `<T, U: Sequence>` T and U become TYPE_PARAMETER and Sequence
            // TYPE_REFERENCE.
            if (angleDepth == 1) {
                when (leaf.type) {
                    SwiftTokenTypes.COMMA -> expectingParameterName = true
                    SwiftTokenTypes.COLON, SwiftTokenTypes.EQUALS -> expectingParameterName = false
                    // `each` and `let` before a parameter name leave the expectation unchanged, so
                    // the name after them is still registered.
                    SwiftTokenTypes.EACH_KEYWORD, SwiftTokenTypes.LET_KEYWORD -> {}
                    SwiftTokenTypes.IDENTIFIER -> {
                        val name = cleanIdentifier(leaf.node.text)
                        if (expectingParameterName) {
                            keys[leaf.start] = SwiftSyntaxHighlighter.TYPE_PARAMETER
                            scope[name] = SwiftSyntaxHighlighter.TYPE_PARAMETER
                            expectingParameterName = false
                        } else {
                            keys[leaf.start] = scope[name] ?: SwiftSyntaxHighlighter.TYPE_REFERENCE
                        }
                    }
                    else -> {}
                }
            } else if (angleDepth > 1 && leaf.type === SwiftTokenTypes.IDENTIFIER) {
                val name = cleanIdentifier(leaf.node.text)
                keys[leaf.start] = scope[name] ?: SwiftSyntaxHighlighter.TYPE_REFERENCE
            }
            i++
        }
    }

    /** Registers parameter-list names so they shadow same-named members. */
    private fun collectCallableParameters(declNode: ASTNode, scope: MutableMap<String, TextAttributesKey>) {
        // Only parameters inside direct PARAMETER_LIST children are registered. Each gets
        // PARAMETER in the callable scope, so inside the body it hides a member of the same name.
        var child: ASTNode? = declNode.firstChildNode
        while (child != null) {
            if (child.elementType === SwiftTokenTypes.PARAMETER_LIST) {
                var p: ASTNode? = child.firstChildNode
                while (p != null) {
                    if (p.elementType === SwiftTokenTypes.PARAMETER) {
                        extractInternalParameterName(p)?.let { scope[it] = SwiftSyntaxHighlighter.PARAMETER }
                    }
                    p = p.treeNext
                }
            }
            child = child.treeNext
        }
    }

    /**
     * Returns the last name-like token before the colon, which is the name used inside the body.
     * `from start: Int` gives "start", `x: Int` gives "x" and `_ x: Int` gives "x". A lone `_`
     * gives null.
     */
    private fun extractInternalParameterName(paramNode: ASTNode): String? {
        var lastName: ASTNode? = null
        var child = firstSignificantChild(paramNode)
        while (child != null) {
            val type = child.elementType
            if (type === SwiftTokenTypes.COLON || type === SwiftTokenTypes.TYPE_ANNOTATION || type === SwiftTokenTypes.EQUALS) break
            if (type === SwiftTokenTypes.IDENTIFIER || SwiftLexer.KEYWORD_TOKENS.contains(type)) lastName = child
            child = nextSignificantSibling(child)
        }
        return lastName?.let { if (!isWildcard(it)) cleanIdentifier(it.text) else null }
    }

    /**
     * Scans forward from the header keyword for its body `{`. A `}` or `;` first means there is no
     * body, and -1 is returned. Parenthesized groups are jumped over whole, so closures passed as
     * call arguments inside the header are never mistaken for the body.
     */
    private fun findControlFlowBodyBrace(leaves: List<Leaf>, keywordIndex: Int, matchingParen: IntArray, matchingBrace: IntArray): Int {
        var i = keywordIndex + 1
        while (i < leaves.size) {
            val type = leaves[i].type
            if (type === SwiftTokenTypes.RBRACE || type === SwiftTokenTypes.SEMICOLON) return -1
            if (type === SwiftTokenTypes.LPAREN) {
                val close = matchingParen[i]
                i = if (close != -1) close + 1 else i + 1
                continue
            }
            if (type === SwiftTokenTypes.LBRACE) {
                // A braced block directly followed by another `{` is a closure inside the header;
                // the second brace is the body.
                val close = matchingBrace[i]
                // In `if items.contains { $0 > 1 } {` the first brace closes and another opens
                // right after it, so the second brace is returned as the body.
                return if (close != -1 && close + 1 < leaves.size && leaves[close + 1].type === SwiftTokenTypes.LBRACE) close + 1 else i
            }
            i++
        }
        return -1
    }

    /**
     * True only when the token lies before the pending body brace and the nearest header keyword
     * behind it is `guard`. The search stops at braces, semicolons and other header keywords.
     */
    private fun isInsideGuardHeader(leaves: List<Leaf>, index: Int, nextControlFlowBraceIndex: Int): Boolean {
        if (nextControlFlowBraceIndex == -1 || index >= nextControlFlowBraceIndex) return false
        for (j in index - 1 downTo 0) {
            val t = leaves[j].type
            when {
                t === SwiftTokenTypes.GUARD_KEYWORD -> return true
                t in CONTROL_FLOW_HEADER_KEYWORDS || t === SwiftTokenTypes.LBRACE || t === SwiftTokenTypes.RBRACE || t === SwiftTokenTypes.SEMICOLON -> return false
            }
        }
        return false
    }

    private fun collectForLoopBindings(
        leaves: List<Leaf>,
        forIndex: Int,
        braceIndex: Int,
        keys: MutableMap<Int, TextAttributesKey>,
        targetScope: MutableMap<String, TextAttributesKey>,
    ) {
        // Without an `in` between `for` and its body, no loop variables are bound.
        var inIndex = -1
        for (j in forIndex + 1 until braceIndex) {
            if (leaves[j].type === SwiftTokenTypes.IN_KEYWORD) { inIndex = j; break }
        }
        if (inIndex == -1) return

        var inTypeAnnotation = false
        // Every identifier between `for` and `in` that is outside a type annotation becomes a
        // local of the body. `for (i, item) in pairs` binds both i and item, and `for case let x
        // in` binds x.
        for (j in forIndex + 1 until inIndex) {
            val leaf = leaves[j]
            val type = leaf.type
            val prev = leaves.getOrNull(j - 1)?.type
            // `:`, `is` and `as` start a type part. It lasts until a `,` or `)`, so type names
            // there are not bound as variables.
            if (type === SwiftTokenTypes.COLON || type === SwiftTokenTypes.IS_KEYWORD || type === SwiftTokenTypes.AS_KEYWORD) {
                inTypeAnnotation = true
                continue
            }
            if (type === SwiftTokenTypes.COMMA || type === SwiftTokenTypes.RPAREN) inTypeAnnotation = false
            // A name right after `.` is an enum case in a `for case .some(...)` pattern, never a
            // variable.
            if (prev === SwiftTokenTypes.DOT && SwiftHighlightingLexer.isNameToken(type)) {
                keys[leaf.start] = SwiftSyntaxHighlighter.ENUM_CASE
            } else if (!inTypeAnnotation && type === SwiftTokenTypes.IDENTIFIER && !isWildcard(leaf.node)) {
                // A capitalized identifier followed by `.` is a type prefix of a pattern, such as
                // `Kind.some`, and is skipped.
                if (startsWithUpperCase(leaf.node.chars) && leaves.getOrNull(j + 1)?.type === SwiftTokenTypes.DOT) continue
                val name = cleanIdentifier(leaf.node.text)
                keys[leaf.start] = SwiftSyntaxHighlighter.LOCAL_VARIABLE
                targetScope[name] = SwiftSyntaxHighlighter.LOCAL_VARIABLE
            }
        }
    }

    private fun collectCatchBindings(
        leaves: List<Leaf>,
        catchIndex: Int,
        braceIndex: Int,
        keys: MutableMap<Int, TextAttributesKey>,
        targetScope: MutableMap<String, TextAttributesKey>,
    ) {
        // A bare `catch {` binds the implicit `error` name for its body without keying any token.
        if (braceIndex == catchIndex + 1) {
            targetScope["error"] = SwiftSyntaxHighlighter.LOCAL_VARIABLE
            return
        }
        // Binds each `let`/`var` name before a `where`, `as` or `is`. `catch let e as SomeError`
        // binds e and stops at `as`. The extra increment skips the name that was just bound.
        var j = catchIndex + 1
        while (j < braceIndex) {
            val type = leaves[j].type
            if (type === SwiftTokenTypes.WHERE_KEYWORD || type === SwiftTokenTypes.AS_KEYWORD || type === SwiftTokenTypes.IS_KEYWORD) break
            if (type === SwiftTokenTypes.LET_KEYWORD || type === SwiftTokenTypes.VAR_KEYWORD) {
                leaves.getOrNull(j + 1)?.takeIf { it.type === SwiftTokenTypes.IDENTIFIER && !isWildcard(it.node) }?.let { name ->
                    val base = cleanIdentifier(name.node.text)
                    keys[name.start] = SwiftSyntaxHighlighter.LOCAL_VARIABLE
                    targetScope[base] = SwiftSyntaxHighlighter.LOCAL_VARIABLE
                    j++
                }
            }
            j++
        }
    }

    private fun collectCasePatternBindings(
        leaves: List<Leaf>,
        caseIndex: Int,
        matchingParen: IntArray,
        keys: MutableMap<Int, TextAttributesKey>,
        targetScope: MutableMap<String, TextAttributesKey>?,
    ) {
        // Set when `let` or `var` directly follows `case`, as in `case let .pair(a, b)`. Every
        // plain identifier in the payload is then a binding.
        var explicitLetOrVar = false
        var j = caseIndex + 1
        while (j < leaves.size) {
            val t = leaves[j].type
            when {
                // The pattern ends at the `:` of a switch case, the `=` of an if-case, the `in` of
                // a for-case, a brace, `where` or `;`.
                t === SwiftTokenTypes.COLON || t === SwiftTokenTypes.EQUALS || t === SwiftTokenTypes.IN_KEYWORD ||
                    t === SwiftTokenTypes.LBRACE || t === SwiftTokenTypes.RBRACE ||
                    t === SwiftTokenTypes.WHERE_KEYWORD || t === SwiftTokenTypes.SEMICOLON -> break
                j == caseIndex + 1 && (t === SwiftTokenTypes.LET_KEYWORD || t === SwiftTokenTypes.VAR_KEYWORD) -> {
                    explicitLetOrVar = true
                    j++
                }
                t === SwiftTokenTypes.DOT -> {
                    val enumCase = leaves.getOrNull(j + 1)
                    if (enumCase != null && SwiftHighlightingLexer.isNameToken(enumCase.type)) {
                        // A name after `.` is keyed as an enum case. If a `(` follows, its payload
                        // is handled by collectEnumAssociatedValueBindings and the scan resumes
                        // after the matching `)`.
                        keys[enumCase.start] = SwiftSyntaxHighlighter.ENUM_CASE
                        val maybeLparen = j + 2
                        if (leaves.getOrNull(maybeLparen)?.type === SwiftTokenTypes.LPAREN) {
                            val rparen = matchingParen[maybeLparen]
                            if (rparen != -1) {
                                collectEnumAssociatedValueBindings(leaves, maybeLparen + 1, rparen, explicitLetOrVar, keys, targetScope)
                                j = rparen + 1
                            } else j += 2
                        } else j += 2
                    } else j++
                }
                else -> j++
            }
        }
    }

    private fun collectEnumAssociatedValueBindings(
        leaves: List<Leaf>,
        from: Int,
        toExclusive: Int,
        explicitLetOrVar: Boolean,
        keys: MutableMap<Int, TextAttributesKey>,
        targetScope: MutableMap<String, TextAttributesKey>?,
    ) {
        // Set by `let` or `var` inside the payload and cleared after the next binding. In
        // `.pair(let a, b)` only a is bound, unless explicitLetOrVar covers the whole pattern.
        var letOrVarBeforeNextIdentifier = false
        var k = from
        while (k < toExclusive) {
            val leaf = leaves[k]
            val t = leaf.type
            val prev = leaves.getOrNull(k - 1)?.type
            val next = leaves.getOrNull(k + 1)?.type
            when {
                t === SwiftTokenTypes.LET_KEYWORD || t === SwiftTokenTypes.VAR_KEYWORD -> { letOrVarBeforeNextIdentifier = true; k++; continue }
                // Dotted enum-case path inside a larger pattern: `.one(.text(let s), _)` must
                // recognize the inner `text` as an enum case and reset the pending binding so it
                // does not get treated as a variable.
                prev === SwiftTokenTypes.DOT && SwiftHighlightingLexer.isNameToken(t) -> {
                    keys[leaf.start] = SwiftSyntaxHighlighter.ENUM_CASE
                    letOrVarBeforeNextIdentifier = false
                }
                // A `label:` at the start of a payload element is skipped. In `.point(x: let px)`
                // the label x is not bound but px is.
                next === SwiftTokenTypes.COLON && (prev === SwiftTokenTypes.LPAREN || prev === SwiftTokenTypes.COMMA) -> {}
                (explicitLetOrVar || letOrVarBeforeNextIdentifier) && t === SwiftTokenTypes.IDENTIFIER && !isWildcard(leaf.node) -> {
                    // Capitalized identifiers are not bound, though they still clear the pending
                    // let/var. When targetScope is null the name is keyed but recorded in no
                    // scope.
                    if (!startsWithUpperCase(leaf.node.chars)) {
                        val name = cleanIdentifier(leaf.node.text)
                        keys[leaf.start] = SwiftSyntaxHighlighter.LOCAL_VARIABLE
                        targetScope?.set(name, SwiftSyntaxHighlighter.LOCAL_VARIABLE)
                    }
                    letOrVarBeforeNextIdentifier = false
                }
            }
            k++
        }
    }

    private fun collectLocalVariableBindings(
        leaves: List<Leaf>,
        letOrVarIndex: Int,
        matchingParen: IntArray,
        keys: MutableMap<Int, TextAttributesKey>,
        targetScope: MutableMap<String, TextAttributesKey>?,
    ) {
        // Each binding is a tuple pattern or a single name; `, name =` or `, name:` after it starts
        // another binding of the same declaration.
        var i = letOrVarIndex + 1
        // Starting after the `let` or `var`, reads one binding, then decides whether the same
        // statement declares another.
        outer@ while (i < leaves.size) {
            val first = leaves[i]
            if (first.type === SwiftTokenTypes.LPAREN) {
                // Tuple pattern `let (a, b) = ...`.
                val close = matchingParen[i]
                if (close == -1) return
                var pending = false
                for (j in i + 1 until close) {
                    val t = leaves[j]
                    when {
                        t.type === SwiftTokenTypes.COLON -> pending = true
                        t.type === SwiftTokenTypes.COMMA || t.type === SwiftTokenTypes.RPAREN -> pending = false
                        pending -> {}
                        t.type === SwiftTokenTypes.IDENTIFIER && !isWildcard(t.node) -> {
                            val name = cleanIdentifier(t.node.text)
                            keys[t.start] = SwiftSyntaxHighlighter.LOCAL_VARIABLE
                            targetScope?.set(name, SwiftSyntaxHighlighter.LOCAL_VARIABLE)
                        }
                    }
                }
                i = close + 1
            } else if (first.type === SwiftTokenTypes.IDENTIFIER && !isWildcard(first.node) ||
                first.type in SwiftHighlightingLexer.CONTEXTUAL_KEYWORDS
            ) {
                val name = cleanIdentifier(first.node.text)
                keys[first.start] = SwiftSyntaxHighlighter.LOCAL_VARIABLE
                targetScope?.set(name, SwiftSyntaxHighlighter.LOCAL_VARIABLE)
                i++
            } else return
            // A new line after the initializer ends the declaration unless it continues with `.`,
            // an operator or `,`.
            var seenInitializer = false
            // Skips the type and initializer of the binding, jumping over parenthesized groups. In
            // `let a = 1, b = 2` the `, b =` restarts the outer loop and binds b. In `if let a =
            // x, let b = y` the comma is followed by `let`, so the scan stops, and the main pass
            // handles the second `let` on its own.
            while (i < leaves.size) {
                val t = leaves[i].type
                when {
                    t === SwiftTokenTypes.SEMICOLON || t === SwiftTokenTypes.LBRACE || t === SwiftTokenTypes.RBRACE -> break@outer
                    // Once an initializer has been seen, a token that starts a new line ends the
                    // declaration, unless it is `.`, an operator or `,`, which continue the
                    // expression.
                    leaves[i].startsLine && seenInitializer && t !== SwiftTokenTypes.DOT &&
                        t !== SwiftTokenTypes.OPERATOR && t !== SwiftTokenTypes.COMMA -> break@outer
                    t === SwiftTokenTypes.LPAREN -> { val c = matchingParen[i]; i = if (c != -1) c + 1 else i + 1 }
                    t === SwiftTokenTypes.EQUALS -> { seenInitializer = true; i++ }
                    t === SwiftTokenTypes.COMMA -> {
                        val nextName = leaves.getOrNull(i + 1)
                        val afterNext = leaves.getOrNull(i + 2)
                        if (nextName != null && nextName.type === SwiftTokenTypes.IDENTIFIER &&
                            (afterNext?.type === SwiftTokenTypes.EQUALS || afterNext?.type === SwiftTokenTypes.COLON)
                        ) {
                            i++; continue@outer
                        }
                        break@outer
                    }
                    else -> i++
                }
            }
        }
    }

    private fun collectAccessorParameter(
        leaves: List<Leaf>,
        accessorIndex: Int,
        keys: MutableMap<Int, TextAttributesKey>,
        nextBraceSymbols: MutableMap<String, TextAttributesKey>,
    ) {
        // Only setters and observers have a parameter. `get` and the other accessor names return
        // without changes.
        val text = leaves[accessorIndex].node.text
        if (text != "set" && text != "willSet" && text != "didSet") return
        val next = leaves.getOrNull(accessorIndex + 1) ?: return
        // An explicit name such as `set(v)` is keyed as a parameter. It is then added to the
        // pending symbols, which the following `{` takes over.
        if (next.type === SwiftTokenTypes.LPAREN) {
            val param = leaves.getOrNull(accessorIndex + 2)?.takeIf { it.type === SwiftTokenTypes.IDENTIFIER }
            val rparen = leaves.getOrNull(accessorIndex + 3)
            if (param != null && rparen?.type === SwiftTokenTypes.RPAREN) {
                val name = cleanIdentifier(param.node.text)
                keys[param.start] = SwiftSyntaxHighlighter.PARAMETER
                nextBraceSymbols[name] = SwiftSyntaxHighlighter.PARAMETER
            }
        } else if (next.type === SwiftTokenTypes.LBRACE) {
            // Without an explicit name, the implicit `newValue` is bound, or `oldValue` for
            // `didSet`, so the body can refer to it.
            nextBraceSymbols[if (text == "didSet") "oldValue" else "newValue"] = SwiftSyntaxHighlighter.PARAMETER
        }
    }

    /**
     * Marks the capture list and parameters of a closure (`{ [a] x, y in ... }`) and adds them to
     * the closure's scope.
     */
    private fun collectClosureSignature(
        leaves: List<Leaf>,
        braceIndex: Int,
        closeBraceIndex: Int,
        keys: MutableMap<Int, TextAttributesKey>,
        closureSymbols: MutableMap<String, TextAttributesKey>,
        scopeIndex: ScopeIndex,
        blockScopes: ArrayDeque<BlockScope>,
    ) {
        // Looks ahead, at most MAX_CONTROL_FLOW_HEADER_LOOKBEHIND leaves and never past the
        // closing brace, for an `in` outside parentheses and brackets. A brace, `;` or statement
        // keyword at depth 0, or an unbalanced `)` or `]`, means the block is not a closure
        // signature, and nothing is recorded.
        var inLeaf = -1
        var parenDepth = 0
        var bracketDepth = 0
        val maxLookahead = minOf(closeBraceIndex, braceIndex + MAX_CONTROL_FLOW_HEADER_LOOKBEHIND)
        for (j in braceIndex + 1 until maxLookahead) {
            val type = leaves[j].type
            when {
                type === SwiftTokenTypes.LPAREN -> parenDepth++
                type === SwiftTokenTypes.RPAREN -> { if (parenDepth <= 0) return; parenDepth-- }
                type === SwiftTokenTypes.LBRACKET -> bracketDepth++
                type === SwiftTokenTypes.RBRACKET -> { if (bracketDepth <= 0) return; bracketDepth-- }
                type === SwiftTokenTypes.LBRACE || type === SwiftTokenTypes.RBRACE ||
                    type === SwiftTokenTypes.SEMICOLON || type === SwiftTokenTypes.FOR_KEYWORD ||
                    type === SwiftTokenTypes.IF_KEYWORD || type === SwiftTokenTypes.GUARD_KEYWORD ||
                    type === SwiftTokenTypes.WHILE_KEYWORD || type === SwiftTokenTypes.SWITCH_KEYWORD ||
                    type === SwiftTokenTypes.RETURN_KEYWORD || type === SwiftTokenTypes.LET_KEYWORD ||
                    type === SwiftTokenTypes.VAR_KEYWORD -> { if (parenDepth == 0 && bracketDepth == 0) return }
            }
            if (type === SwiftTokenTypes.IN_KEYWORD && parenDepth == 0 && bracketDepth == 0) { inLeaf = j; break }
        }
        if (inLeaf == -1) return

        var i = braceIndex + 1
        // A capture list comes first. In `[x, y = other]` x and y are captured, while `other`,
        // after `=`, is not. A captured name takes its key from the enclosing scopes, defaulting
        // to LOCAL_VARIABLE, and keeps that key inside the closure.
        if (i < inLeaf && leaves[i].type === SwiftTokenTypes.LBRACKET) {
            i++
            var afterEquals = false
            while (i < inLeaf && leaves[i].type !== SwiftTokenTypes.RBRACKET) {
                val leaf = leaves[i]
                when {
                    leaf.type === SwiftTokenTypes.COMMA -> afterEquals = false
                    leaf.type === SwiftTokenTypes.EQUALS -> afterEquals = true
                    !afterEquals && leaf.type === SwiftTokenTypes.IDENTIFIER && !isWildcard(leaf.node) -> {
                        val prev = leaves.getOrNull(i - 1)?.type
                        // An identifier right after `(` is skipped, as in a capture specifier such
                        // as `unowned(safe)`.
                        if (prev !== SwiftTokenTypes.LPAREN) {
                            val name = cleanIdentifier(leaf.node.text)
                            val role = scopeIndex.lookup(leaf.node, name, blockScopes) ?: SwiftSyntaxHighlighter.LOCAL_VARIABLE
                            keys[leaf.start] = role
                            closureSymbols[name] = role
                        }
                    }
                }
                i++
            }
            if (i < inLeaf && leaves[i].type === SwiftTokenTypes.RBRACKET) i++
        }

        // In the parameter part, names before any `:` or `->` become PARAMETER. Type names after
        // `:` last until a `,` or `)`, and everything after `->` stays a type up to `in`. In `{
        // (a: Int, b) -> Bool in` a and b are parameters, while Int and Bool are types or type
        // parameters.
        var inType = false
        var inReturnType = false
        while (i < inLeaf) {
            val leaf = leaves[i]
            when {
                leaf.type === SwiftTokenTypes.ARROW -> { inType = true; inReturnType = true }
                leaf.type === SwiftTokenTypes.COLON -> inType = true
                leaf.type === SwiftTokenTypes.COMMA -> if (!inReturnType) inType = false
                leaf.type === SwiftTokenTypes.RPAREN -> if (!inReturnType) inType = false
                leaf.type === SwiftTokenTypes.AT -> markAttributeName(leaves, i, keys)
                leaf.type === SwiftTokenTypes.IDENTIFIER && !isWildcard(leaf.node) -> {
                    val name = cleanIdentifier(leaf.node.text)
                    if (!inType && !inReturnType) {
                        keys[leaf.start] = SwiftSyntaxHighlighter.PARAMETER
                        closureSymbols[name] = SwiftSyntaxHighlighter.PARAMETER
                    } else {
                        keys[leaf.start] = scopeIndex.lookupTypeParameter(leaf.node, name) ?: SwiftSyntaxHighlighter.TYPE_REFERENCE
                    }
                }
            }
            i++
        }
    }

    /**
     * Returns the leaf index after `import`, an optional kind keyword from
     * SwiftParser.IMPORT_KIND_KEYWORDS, and a dotted module path. For `import A.B` with import at
     * leaf 0 it returns 4. If no name follows, only the keyword and the optional kind are covered.
     */
    private fun importPathEnd(leaves: List<Leaf>, importIndex: Int): Int {
        var i = importIndex + 1
        leaves.getOrNull(i)?.takeIf { it.type in SwiftParser.IMPORT_KIND_KEYWORDS }?.let { i++ }
        if (!SwiftHighlightingLexer.isNameToken(leaves.getOrNull(i)?.type)) return i
        i++
        while (leaves.getOrNull(i)?.type === SwiftTokenTypes.DOT && i + 1 < leaves.size) i += 2
        return i
    }

    /**
     * Walks the tree depth-first and records every non-empty token that is not whitespace or a
     * comment, with absolute offsets. Offsets come from summing the text lengths of all leaves,
     * skipped ones included. Zero-length tokens are dropped.
     */
    private fun collectLeaves(root: ASTNode): List<Leaf> {
        val leaves = ArrayList<Leaf>()
        var offset = 0
        var lineStart = true

        fun visit(node: ASTNode) {
            var child = node.firstChildNode
            while (child != null) {
                if (child.firstChildNode == null) {
                    val len = child.textLength
                    val type = child.elementType
                    if (type === TokenType.WHITE_SPACE || type === SwiftTokenTypes.COMMENT) {
                        // startsLine is true for the first token of the file and for any token
                        // preceded by whitespace or a comment containing a newline.
                        if (child.chars.contains('\n')) lineStart = true
                    } else if (len > 0) {
                        leaves.add(Leaf(child, offset, offset + len, lineStart))
                        lineStart = false
                    }
                    offset += len
                } else {
                    visit(child)
                }
                child = child.treeNext
            }
        }

        visit(root)
        return leaves
    }

    // ---- Classification ----

    private fun classify(
        leaves: List<Leaf>,
        i: Int,
        keys: MutableMap<Int, TextAttributesKey>,
        scopeIndex: ScopeIndex,
        blockScopes: ArrayDeque<BlockScope>,
        nextBraceSymbols: MutableMap<String, TextAttributesKey>,
        nextControlFlowBraceIndex: Int,
        matchingParen: IntArray,
        matchingBrace: IntArray,
    ): TextAttributesKey? {
        // An `@` or `#` colors the name attached to it, while the sign itself gets no key from
        // here.
        val leaf = leaves[i]
        return when (leaf.type) {
            SwiftTokenTypes.AT, SwiftTokenTypes.POUND -> { markAttributeName(leaves, i, keys); null }
            else -> {
                val isIdentifier = leaf.type === SwiftTokenTypes.IDENTIFIER
                val isKeyword = leaf.type in SwiftLexer.KEYWORD_TOKENS
                // Only identifiers and keywords are classified, and the wildcard `_` never is.
                // Keywords inside a MODIFIER node keep their lexer color.
                if (!isIdentifier && !isKeyword || isIdentifier && isWildcard(leaf.node)) return null
                if (isKeyword && hasAncestor(leaf.node, SwiftTokenTypes.MODIFIER)) return null
                // Declaration names are decided from the parent node first. Only when that gives
                // nothing do identifiers and keywords fall back to their token-context rules.
                declarationKey(leaves, i, scopeIndex)
                    ?: if (isIdentifier) identifierKey(leaves, i, keys, scopeIndex, blockScopes, nextBraceSymbols, nextControlFlowBraceIndex, matchingParen, matchingBrace)
                       else keywordKey(leaves, i, scopeIndex, blockScopes, nextBraceSymbols, nextControlFlowBraceIndex, matchingBrace)
            }
        }
    }

    private fun markAttributeName(leaves: List<Leaf>, i: Int, keys: MutableMap<Int, TextAttributesKey>) {
        // `@` names get ATTRIBUTE and `#` names get DIRECTIVE.
        val key = if (leaves[i].type === SwiftTokenTypes.AT) SwiftSyntaxHighlighter.ATTRIBUTE else SwiftSyntaxHighlighter.DIRECTIVE
        var expectedStart = leaves[i].end
        var j = i + 1
        while (j < leaves.size) {
            val name = leaves[j]
            // Each name must start exactly where the previous token ended, so `@MainActor` is
            // marked but `@ MainActor` is not. A dotted chain such as `@A.B` marks the dot and
            // both names, as long as there are no gaps.
            if (name.start != expectedStart || !SwiftHighlightingLexer.isNameToken(name.type)) break
            keys[name.start] = key
            val dot = leaves.getOrNull(j + 1)
            val nextName = leaves.getOrNull(j + 2)
            if (dot == null || dot.type !== SwiftTokenTypes.DOT || dot.start != name.end
                || nextName == null || nextName.start != dot.end || !SwiftHighlightingLexer.isNameToken(nextName.type)
            ) break
            keys[dot.start] = key
            expectedStart = dot.end
            j += 2
        }
    }

    private fun declarationKey(leaves: List<Leaf>, i: Int, scopeIndex: ScopeIndex): TextAttributesKey? {
        val leaf = leaves[i]
        // The key depends on the kind of the token's direct parent. Tokens whose parent is not one
        // of the cases below go on to the type-annotation check.
        val declaration = leaf.node.treeParent ?: return null
        when (declaration.elementType) {
            in TYPE_DECLARATION_NODES -> if (isDeclarationName(declaration, leaf.node)) return SwiftSyntaxHighlighter.TYPE_DECLARATION
            SwiftTokenTypes.SWIFT_PROTOCOL_DECL -> if (isDeclarationName(declaration, leaf.node)) return SwiftSyntaxHighlighter.PROTOCOL_DECLARATION
            SwiftTokenTypes.SWIFT_EXTENSION_DECL -> if (isExtendedTypeName(declaration, leaf.node)) return SwiftSyntaxHighlighter.TYPE_REFERENCE
            SwiftTokenTypes.SWIFT_FUNC_DECL, SwiftTokenTypes.SWIFT_MACRO_DECL -> {
                if (isDeclarationName(declaration, leaf.node)) return SwiftSyntaxHighlighter.FUNCTION_DECLARATION
            }
            // Only the declared name of a variable declaration node is keyed. Its role depends on
            // whether a member container encloses it and on whether it has a static modifier.
            SwiftTokenTypes.SWIFT_VARIABLE_DECLARATION -> if (isVariableName(declaration, leaf.node)) return variableKey(declaration)
            // The first significant child of an enum case element is the case name.
            SwiftTokenTypes.SWIFT_ENUM_CASE_ELEMENT -> if (firstSignificantChild(declaration) === leaf.node) return SwiftSyntaxHighlighter.ENUM_CASE
            SwiftTokenTypes.PARAMETER -> if (isParameterName(declaration, leaf.node)) return SwiftSyntaxHighlighter.PARAMETER
        }
        // Inside a type annotation, identifiers are types or type parameters. Argument labels, and
        // arguments of a type attribute such as `@convention(c)`, are claimed with NOT_HIGHLIGHTED
        // instead. That stops classify from trying any other rule on them.
        if (leaf.node.elementType === SwiftTokenTypes.IDENTIFIER && hasAncestor(leaf.node, SwiftTokenTypes.TYPE_ANNOTATION)) {
            if (!isTypeLabel(leaves, i) && !isInsideTypeAttributeArguments(leaves, i)) {
                val name = cleanIdentifier(leaf.node.text)
                return scopeIndex.lookupTypeParameter(leaf.node, name) ?: SwiftSyntaxHighlighter.TYPE_REFERENCE
            }
            return NOT_HIGHLIGHTED
        }
        return null
    }

    /**
     * A label in a function type is a name directly followed by `:`, with `(` or `,` before it,
     * looking past a `_`. In `(_ x: Int) -> Void` x is a label.
     */
    private fun isTypeLabel(leaves: List<Leaf>, i: Int): Boolean {
        if (leaves.getOrNull(i + 1)?.type !== SwiftTokenTypes.COLON) return false
        val prev = leaves.getOrNull(i - 1)?.let {
            if (it.type === SwiftTokenTypes.IDENTIFIER && isWildcard(it.node)) leaves.getOrNull(i - 2) else it
        } ?: return false
        return prev.type === SwiftTokenTypes.LPAREN || prev.type === SwiftTokenTypes.COMMA
    }

    private fun isInsideTypeAttributeArguments(leaves: List<Leaf>, i: Int): Boolean {
        var nestedParens = 0
        var j = i - 1
        while (j > -1) {
            val leaf = leaves[j]
            if (!hasAncestor(leaf.node, SwiftTokenTypes.TYPE_ANNOTATION)) break
            when (leaf.type) {
                SwiftTokenTypes.RPAREN -> nestedParens++
                SwiftTokenTypes.LPAREN -> {
                    if (nestedParens > 0) { nestedParens--; j--; continue }
                    val previous = leaves.getOrNull(j - 1) ?: return false
                    val attached = leaf.start == previous.end ||
                        previous.node.text == "convention" || previous.node.text == "isolated"
                    if (!attached) return false
                    var k = j - 1
                    while (k >= 0 && (SwiftHighlightingLexer.isNameToken(leaves[k].type) || leaves[k].type === SwiftTokenTypes.DOT)) k--
                    return k >= 0 && leaves[k].type === SwiftTokenTypes.AT
                }
            }
            j--
        }
        return false
    }

    private fun identifierKey(
        leaves: List<Leaf>,
        i: Int,
        keys: MutableMap<Int, TextAttributesKey>,
        scopeIndex: ScopeIndex,
        blockScopes: ArrayDeque<BlockScope>,
        nextBraceSymbols: MutableMap<String, TextAttributesKey>,
        nextControlFlowBraceIndex: Int,
        matchingParen: IntArray,
        matchingBrace: IntArray,
    ): TextAttributesKey? {
        val leaf = leaves[i]
        val chars = leaf.node.chars
        val prev = leaves.getOrNull(i - 1)
        val next = leaves.getOrNull(i + 1)

        // `$0`, `$1`, ... are implicit closure parameters; other `$name`s resolve like `name`.
        if (chars.length > 1 && chars[0] == '$') {
            val base = chars.subSequence(1, chars.length).toString()
            if (chars.subSequence(1, chars.length).all(Char::isDigit)) return SwiftSyntaxHighlighter.PARAMETER
            nextBraceSymbols[base]?.let { return it }
            scopeIndex.lookup(leaf.node, base, blockScopes)?.let { return it }
            if (hasContainerAncestor(leaf.node)) return SwiftSyntaxHighlighter.PROPERTY
        }
        if (isStatementLabel(leaves, i)) return SwiftSyntaxHighlighter.LABEL
        // An argument label such as `x` in `f(x: 1)` gets no semantic key.
        if (next?.type === SwiftTokenTypes.COLON && (prev?.type === SwiftTokenTypes.LPAREN || prev?.type === SwiftTokenTypes.COMMA)) return null
        // A name right after `let`, `var` or `for` is taken as a new local, whatever its case.
        if (prev?.type === SwiftTokenTypes.VAR_KEYWORD || prev?.type === SwiftTokenTypes.LET_KEYWORD || prev?.type === SwiftTokenTypes.FOR_KEYWORD) return SwiftSyntaxHighlighter.LOCAL_VARIABLE
        if (prev?.type === SwiftTokenTypes.FUNC_KEYWORD) return SwiftSyntaxHighlighter.FUNCTION_DECLARATION
        if (prev?.type === SwiftTokenTypes.PROTOCOL_KEYWORD) return SwiftSyntaxHighlighter.PROTOCOL_DECLARATION
        prev?.type?.takeIf { it in TYPE_INTRODUCER_KEYWORDS }?.let { return SwiftSyntaxHighlighter.TYPE_DECLARATION }
        // An accessor name such as `set` is colored as a keyword. Its implicit or explicit
        // parameter is also registered for the body that follows.
        if (isAccessor(leaves, i)) {
            collectAccessorParameter(leaves, i, keys, nextBraceSymbols)
            return SwiftSyntaxHighlighter.KEYWORD
        }

        val name = cleanIdentifier(leaf.node.text)
        // Capitalization is decisive: any capitalized name that reaches this point is a type, or a
        // type parameter when an enclosing declaration declares one with that name.
        if (startsWithUpperCase(chars)) {
            // Capitalized names are types, or generic type parameters when one is in scope.
            return scopeIndex.lookupTypeParameter(leaf.node, name) ?: SwiftSyntaxHighlighter.TYPE_REFERENCE
        }
        // A `(` directly attached makes a call. `.success(value)` counts as an enum case instead,
        // when some enum in this file declares `success` and the access is on a type or is an
        // implicit member.
        if (next?.type === SwiftTokenTypes.LPAREN && next.start == leaf.end) {
            if (prev?.type === SwiftTokenTypes.DOT && name in scopeIndex.enumCases && isEnumMemberAccess(leaves, i)) return SwiftSyntaxHighlighter.ENUM_CASE
            return SwiftSyntaxHighlighter.FUNCTION_CALL
        }
        if (isGenericFunctionCall(leaves, i, keys, scopeIndex, nextControlFlowBraceIndex, matchingParen)) return SwiftSyntaxHighlighter.FUNCTION_CALL
        if (isTrailingClosureCall(leaves, i, scopeIndex, blockScopes, nextBraceSymbols, nextControlFlowBraceIndex, matchingBrace)) return SwiftSyntaxHighlighter.FUNCTION_CALL
        // After a dot, a lowercase name is a member. It is an enum case when this file declares
        // such a case and the access qualifies. It is a static property when the receiver is a
        // type and a static property of that name is declared. Otherwise it is a property.
        if (prev?.type === SwiftTokenTypes.DOT) {
            return when {
                name in scopeIndex.enumCases && isEnumMemberAccess(leaves, i) -> SwiftSyntaxHighlighter.ENUM_CASE
                name in scopeIndex.staticProperties && isTypeReceiverBeforeDot(leaves, i - 1) -> SwiftSyntaxHighlighter.STATIC_PROPERTY
                else -> SwiftSyntaxHighlighter.PROPERTY
            }
        }
        // Pending header bindings are checked before the scopes, so a name bound earlier in the
        // same header resolves before its body brace exists.
        nextBraceSymbols[name]?.let { return it }
        scopeIndex.lookup(leaf.node, name, blockScopes)?.let { return it }
        // Lowercase names that no scope knows get no semantic key.
        return null
    }

    private fun keywordKey(
        leaves: List<Leaf>,
        i: Int,
        scopeIndex: ScopeIndex,
        blockScopes: ArrayDeque<BlockScope>,
        nextBraceSymbols: MutableMap<String, TextAttributesKey>,
        nextControlFlowBraceIndex: Int,
        matchingBrace: IntArray,
    ): TextAttributesKey? {
        val leaf = leaves[i]
        val type = leaf.type
        val prev = leaves.getOrNull(i - 1)
        val next = leaves.getOrNull(i + 1)
        val calledImmediately = next?.type === SwiftTokenTypes.LPAREN && next.start == leaf.end
        val name = cleanIdentifier(leaf.node.text)

        // Any keyword after a dot is a member name, except `init` and `self`. It is classified
        // like an identifier member: a call when a `(` or trailing closure follows, then enum
        // case, static property or property.
        if (prev?.type === SwiftTokenTypes.DOT && type !in MEMBER_KEYWORDS) {
            // A keyword after `.` is used as a member name.
            return when {
                calledImmediately || isTrailingClosureCall(leaves, i, scopeIndex, blockScopes, nextBraceSymbols, nextControlFlowBraceIndex, matchingBrace) -> SwiftSyntaxHighlighter.FUNCTION_CALL
                name in scopeIndex.enumCases && isEnumMemberAccess(leaves, i) -> SwiftSyntaxHighlighter.ENUM_CASE
                name in scopeIndex.staticProperties && isTypeReceiverBeforeDot(leaves, i - 1) -> SwiftSyntaxHighlighter.STATIC_PROPERTY
                else -> SwiftSyntaxHighlighter.PROPERTY
            }
        }
        // Reserved keywords get no semantic key. Only contextual keywords can also be used as
        // names.
        if (type !in SwiftHighlightingLexer.CONTEXTUAL_KEYWORDS) return null
        if (prev?.type === SwiftTokenTypes.VAR_KEYWORD || prev?.type === SwiftTokenTypes.LET_KEYWORD) return SwiftSyntaxHighlighter.LOCAL_VARIABLE
        if (prev?.type === SwiftTokenTypes.FUNC_KEYWORD) return SwiftSyntaxHighlighter.FUNCTION_DECLARATION
        // A contextual keyword used as an argument label is claimed so it loses its keyword color.
        if (next?.type === SwiftTokenTypes.COLON && (prev?.type === SwiftTokenTypes.LPAREN || prev?.type === SwiftTokenTypes.COMMA)) return NOT_HIGHLIGHTED
        // `nonisolated(` and `unowned(` are modifiers with a detail in parentheses, not calls.
        if (calledImmediately && type !in MODIFIERS_WITH_DETAIL) return SwiftSyntaxHighlighter.FUNCTION_CALL
        // A contextual keyword that names a known binding takes that binding's key.
        nextBraceSymbols[name]?.let { return it }
        scopeIndex.lookup(leaf.node, name, blockScopes)?.let { return it }
        // A contextual keyword followed by `=` or `.` is used as a name.
        if (next?.type === SwiftTokenTypes.EQUALS || next?.type === SwiftTokenTypes.DOT) return NOT_HIGHLIGHTED
        // So is a contextual keyword standing alone in a value position, judged by the tokens
        // before and after it.
        if ((prev?.type)?.let { it in VALUE_PRECEDERS } == true) {
            // For `f(async)` the `async` follows `(` and is followed by `)`, so it is treated as a
            // value and claimed.
            val followsImmediately = next == null || next.type in VALUE_FOLLOWERS
            if (followsImmediately) return NOT_HIGHLIGHTED
        }
        return null
    }

    /**
     * Two forms are recognized: a label after `break` or `continue` on the same line, and `name:`
     * followed by a labelable statement at a statement boundary, as in `outer: for x in xs {`.
     */
    private fun isStatementLabel(leaves: List<Leaf>, i: Int): Boolean {
        val leaf = leaves[i]
        val prev = leaves.getOrNull(i - 1)
        if (!leaf.startsLine) {
            if (prev?.type === SwiftTokenTypes.BREAK_KEYWORD || prev?.type === SwiftTokenTypes.CONTINUE_KEYWORD) return true
        }
        if (leaves.getOrNull(i + 1)?.type !== SwiftTokenTypes.COLON) return false
        if (leaves.getOrNull(i + 2)?.type !in LABELED_STATEMENT_KEYWORDS) return false
        val statementBoundary = leaf.startsLine || prev == null ||
            prev.type === SwiftTokenTypes.LBRACE || prev.type === SwiftTokenTypes.RBRACE || prev.type === SwiftTokenTypes.SEMICOLON
        return statementBoundary
    }

    /**
     * Qualifies when the receiver is a type, as in `Color.red`. It also qualifies when the dot
     * begins an implicit member expression, as in `x = .red` or `case .red`, or when nothing comes
     * before the dot. `obj.red` does not qualify.
     */
    private fun isEnumMemberAccess(leaves: List<Leaf>, i: Int): Boolean {
        val dotIndex = i - 1
        if (dotIndex < 0 || leaves[dotIndex].type !== SwiftTokenTypes.DOT) return false
        if (isTypeReceiverBeforeDot(leaves, dotIndex)) return true
        val beforeDot = leaves.getOrNull(dotIndex - 1) ?: return true
        return beforeDot.type in IMPLICIT_MEMBER_PRECEDERS
    }

    /**
     * A receiver counts as a type when it is the SELF_TYPE_KEYWORD token or a capitalized
     * identifier.
     */
    private fun isTypeReceiverBeforeDot(leaves: List<Leaf>, dotIndex: Int): Boolean {
        val receiver = leaves.getOrNull(dotIndex - 1) ?: return false
        if (receiver.type === SwiftTokenTypes.SELF_TYPE_KEYWORD) return true
        return receiver.type === SwiftTokenTypes.IDENTIFIER && startsWithUpperCase(receiver.node.chars)
    }

    /**
     * Recognizes `name<Args>(` and `name<Args> {`, where the `<` must touch the name. So `a < b`
     * with spaces fails at once. The scan for the matching `>` covers at most 32 leaves and jumps
     * over parenthesized groups. It gives up on braces, semicolons or any operator other than `<`
     * and `>` runs.
     */
    private fun isGenericFunctionCall(
        leaves: List<Leaf>,
        i: Int,
        keys: MutableMap<Int, TextAttributesKey>,
        scopeIndex: ScopeIndex,
        nextControlFlowBraceIndex: Int,
        matchingParen: IntArray,
    ): Boolean {
        val leaf = leaves[i]
        val start = leaves.getOrNull(i + 1) ?: return false
        if (start.type !== SwiftTokenTypes.OPERATOR || start.node.text != "<" || start.start != leaf.end) return false
        var depth = 1
        var j = i + 2
        val limit = minOf(leaves.size, i + 32)
        while (j < limit && depth > 0) {
            val t = leaves[j]
            when {
                t.type === SwiftTokenTypes.LBRACE || t.type === SwiftTokenTypes.RBRACE || t.type === SwiftTokenTypes.SEMICOLON -> return false
                t.type === SwiftTokenTypes.LPAREN -> { val rparen = matchingParen[j]; if (rparen == -1) return false; j = rparen + 1; continue }
                t.type === SwiftTokenTypes.OPERATOR -> {
                    val text = t.node.text
                    if (text == "<") depth++
                    else if (text.all { it == '>' }) { depth -= text.length; if (depth < 0) return false; if (depth == 0) break }
                    else return false
                }
            }
            j++
        }
        if (depth != 0 || j >= leaves.size) return false
        val after = leaves.getOrNull(j + 1) ?: return false
        // A `(` attached to the closing `>` is a call, and so is a `{` that is not the pending
        // control-flow body. For `decode<User>(data)` decode is a call and User is keyed as a
        // type.
        val looksLikeCall = (after.type === SwiftTokenTypes.LPAREN && after.start == leaves[j].end) ||
            (after.type === SwiftTokenTypes.LBRACE && (nextControlFlowBraceIndex == -1 || j + 1 != nextControlFlowBraceIndex))
        if (!looksLikeCall) return false
        // Only when the call form is confirmed are the arguments keyed: capitalized names as
        // types, type-parameter names as type parameters.
        for (k in i + 2 until j) {
            val arg = leaves[k]
            if (arg.type === SwiftTokenTypes.IDENTIFIER &&
                (startsWithUpperCase(arg.node.chars) || scopeIndex.lookupTypeParameter(arg.node, cleanIdentifier(arg.node.text)) != null)
            ) {
                keys[arg.start] = scopeIndex.lookupTypeParameter(arg.node, cleanIdentifier(arg.node.text)) ?: SwiftSyntaxHighlighter.TYPE_REFERENCE
            }
        }
        return true
    }

    private fun isTrailingClosureCall(
        leaves: List<Leaf>,
        i: Int,
        scopeIndex: ScopeIndex,
        blockScopes: ArrayDeque<BlockScope>,
        nextBraceSymbols: MutableMap<String, TextAttributesKey>,
        nextControlFlowBraceIndex: Int,
        matchingBrace: IntArray,
    ): Boolean {
        val next = leaves.getOrNull(i + 1) ?: return false
        // `name {` is a trailing-closure call unless that brace is the pending control-flow body,
        // as in `if flag {`, or the name sits in a control-flow header further back.
        if (next.type !== SwiftTokenTypes.LBRACE || (nextControlFlowBraceIndex != -1 && i + 1 == nextControlFlowBraceIndex)) return false
        if (isPrecededByControlFlowKeywordBeforeBrace(leaves, i, matchingBrace)) return false
        // After a dot, `list.forEach {` is always a call.
        if (leaves.getOrNull(i - 1)?.type === SwiftTokenTypes.DOT) return true
        val name = cleanIdentifier(leaves[i].node.text)
        // A known variable or parameter followed by `{` is not taken as a call.
        if (name in nextBraceSymbols || scopeIndex.lookup(leaves[i].node, name, blockScopes) != null) return false
        // A brace that begins with an accessor name is an accessor block, so the name before it is
        // not called.
        if (leaves.getOrNull(i + 2)?.takeIf { it.type === SwiftTokenTypes.IDENTIFIER }?.let { it.node.text in ACCESSOR_NAMES } == true) return false
        return true
    }

    /**
     * Walks back at most MAX_CONTROL_FLOW_HEADER_LOOKBEHIND leaves from the name. A `;` or `{`
     * means the statement began without a header keyword. A header keyword found first means the
     * name is inside a header.
     */
    private fun isPrecededByControlFlowKeywordBeforeBrace(leaves: List<Leaf>, i: Int, matchingBrace: IntArray): Boolean {
        var j = i - 1
        var lookbehindCount = 0
        while (j >= 0 && lookbehindCount++ < MAX_CONTROL_FLOW_HEADER_LOOKBEHIND) {
            val type = leaves[j].type
            when {
                type === SwiftTokenTypes.SEMICOLON || type === SwiftTokenTypes.LBRACE -> return false
                type === SwiftTokenTypes.RBRACE -> {
                    // j is always below i here, so the leaf after the `}` exists.
                    val continuation = leaves[j + 1]
                    // A `}` whose next token starts a new line, other than with `.` or an
                    // operator, ended an earlier statement. Otherwise the whole braced block is
                    // jumped over and the walk continues.
                    val startsNewStatement = continuation.startsLine &&
                        continuation.type !== SwiftTokenTypes.DOT && continuation.type !== SwiftTokenTypes.OPERATOR
                    if (startsNewStatement) return false
                    val matching = matchingBrace[j]
                    if (matching == -1) return false
                    // Skip over the braced block and keep looking behind it.
                    j = matching - 1
                    continue
                }
                type in CONTROL_FLOW_HEADER_KEYWORDS -> {
                    // A name reached through a dot that starts a line is a chained call, so it is
                    // still treated as a call even though a header keyword lies behind it.
                    if (leaves.getOrNull(i - 1)?.let { it.type === SwiftTokenTypes.DOT && it.startsLine } == true) return false
                    return true
                }
            }
            j--
        }
        return false
    }

    /**
     * A declaration's name is the token right after its first significant child, which is taken to
     * be the introducing keyword.
     */
    private fun isDeclarationName(declaration: ASTNode, node: ASTNode): Boolean =
        nextSignificantSibling(firstSignificantChild(declaration) ?: return false) === node

    /**
     * True when the node is one of the names in the dotted path after `extension`. The path ends
     * at the first token that breaks the name-dot-name pattern.
     */
    private fun isExtendedTypeName(declaration: ASTNode, node: ASTNode): Boolean {
        val first = firstSignificantChild(declaration)?.let { nextSignificantSibling(it) } ?: return false
        var expectingName = true
        var current: ASTNode? = first
        while (current != null) {
            if (expectingName) { if (!SwiftHighlightingLexer.isNameToken(current.elementType)) return false; if (current === node) return true }
            else if (current.elementType !== SwiftTokenTypes.DOT) return false
            expectingName = !expectingName
            current = nextSignificantSibling(current)
        }
        return false
    }

    private fun isVariableName(declaration: ASTNode, node: ASTNode): Boolean {
        // Only the first name after `let` or `var` is the declared name. An identifier is always
        // accepted there, while a keyword needs a name-ending token or nothing after it.
        val first = firstSignificantChild(declaration)?.let { if (it.elementType === SwiftTokenTypes.VAR_KEYWORD || it.elementType === SwiftTokenTypes.LET_KEYWORD) nextSignificantSibling(it) else it } ?: return false
        if (first !== node) return false
        if (node.elementType === SwiftTokenTypes.IDENTIFIER) return true
        val following = nextSignificantSibling(node)?.elementType
        return following == null || following in VARIABLE_NAME_FOLLOWERS
    }

    /**
     * Every name before the colon counts, so both the label and the internal name of `from start:
     * Int` become PARAMETER. Wildcards do not.
     */
    private fun isParameterName(declaration: ASTNode, node: ASTNode): Boolean {
        var child = firstSignificantChild(declaration)
        while (child != null) {
            if (child.elementType === SwiftTokenTypes.COLON) return false
            if (child === node) return !isWildcard(node)
            child = nextSignificantSibling(child)
        }
        return false
    }

    /**
     * Only member containers are checked, not callables. So the role depends solely on whether
     * some class, struct, enum, actor, protocol or extension encloses the declaration.
     */
    private fun variableKey(declaration: ASTNode): TextAttributesKey {
        var node: ASTNode? = declaration.treeParent
        while (node != null && node.elementType !== SwiftTokenTypes.FILE) {
            if (node.elementType in MEMBER_CONTAINER_NODES) return if (hasStaticModifier(declaration)) SwiftSyntaxHighlighter.STATIC_PROPERTY else SwiftSyntaxHighlighter.PROPERTY
            node = node.treeParent
        }
        return SwiftSyntaxHighlighter.GLOBAL_VARIABLE
    }

    private fun hasContainerAncestor(node: ASTNode): Boolean {
        var parent = node.treeParent
        while (parent != null && parent.elementType !== SwiftTokenTypes.FILE) {
            if (parent.elementType in MEMBER_CONTAINER_NODES) return true
            parent = parent.treeParent
        }
        return false
    }

    /**
     * `static let a = 1, b = 2` becomes comma-joined declaration siblings. The walk first moves
     * back to the first of them and then reads its modifiers, skipping whitespace, comments and
     * attributes. Any other token ends the search.
     */
    private fun hasStaticModifier(declaration: ASTNode): Boolean {
        var declarationList = declaration
        while (true) {
            val comma = prevSignificantSibling(declarationList)
            if (comma == null || comma.elementType !== SwiftTokenTypes.COMMA) break
            val previous = prevSignificantSibling(comma)
            if (previous == null || previous.elementType !== SwiftTokenTypes.SWIFT_VARIABLE_DECLARATION) break
            declarationList = previous
        }
        var sibling = declarationList.treePrev
        while (sibling != null) {
            when (sibling.elementType) {
                TokenType.WHITE_SPACE, SwiftTokenTypes.COMMENT, SwiftTokenTypes.ATTRIBUTE -> {}
                SwiftTokenTypes.MODIFIER -> {
                    val text = sibling.chars
                    // `class var` in a class marks a type-level property just like `static`.
                    if (text.contentEquals("static") || text.contentEquals("class")) return true
                }
                else -> return false
            }
            sibling = sibling.treePrev
        }
        return false
    }

    /**
     * An accessor name counts only inside a variable or subscript declaration. It must be entered
     * by a brace, `;`, a mutating modifier or another accessor, and followed by a brace, parameter
     * list, `}`, effect keyword or another accessor. `{ get set }` satisfies both sides for each
     * name.
     */
    private fun isAccessor(leaves: List<Leaf>, i: Int): Boolean {
        val name = leaves[i].node
        if (name.text !in ACCESSOR_NAMES) return false
        if (!hasAncestor(name, SwiftTokenTypes.SWIFT_VARIABLE_DECLARATION) && !hasAncestor(name, SwiftTokenTypes.SWIFT_SUBSCRIPT_DECL)) return false
        val prev = leaves.getOrNull(i - 1)
        val next = leaves.getOrNull(i + 1)
        val prevIsAccessor = prev?.type === SwiftTokenTypes.IDENTIFIER && prev.node.text in ACCESSOR_NAMES
        val nextIsAccessor = next?.type === SwiftTokenTypes.IDENTIFIER && next.node.text in ACCESSOR_NAMES
        val enteredBy = prevIsAccessor ||
            prev?.type === SwiftTokenTypes.LBRACE || prev?.type === SwiftTokenTypes.RBRACE ||
            prev?.type === SwiftTokenTypes.SEMICOLON || prev?.type === SwiftTokenTypes.MUTATING_KEYWORD ||
            prev?.type === SwiftTokenTypes.NONMUTATING_KEYWORD
        val followedBy = nextIsAccessor || next?.type === SwiftTokenTypes.LBRACE || next?.type === SwiftTokenTypes.LPAREN ||
            next?.type === SwiftTokenTypes.RBRACE || next?.type === SwiftTokenTypes.ASYNC_KEYWORD ||
            next?.type === SwiftTokenTypes.THROWS_KEYWORD || next?.type === SwiftTokenTypes.MUTATING_KEYWORD ||
            next?.type === SwiftTokenTypes.NONMUTATING_KEYWORD
        return enteredBy && followedBy
    }

    /**
     * Removes surrounding backticks so `` `default` `` is looked up as `default`.
     */
    private fun cleanIdentifier(text: String): String = text.trim().removeSurrounding("`")
    /**
     * A wildcard is exactly one underscore. Names merely starting with `_` are not wildcards.
     */
    private fun isWildcard(node: ASTNode): Boolean = node.textLength == 1 && node.chars[0] == '_'
    private fun startsWithUpperCase(text: CharSequence): Boolean {
        // Looks past an opening backtick at the first real letter. An empty name is never
        // capitalized.
        val first = if (text.startsWith('`')) text.getOrNull(1) else text.firstOrNull()
        return first != null && first.isUpperCase()
    }

    private fun hasAncestor(node: ASTNode, elementType: IElementType): Boolean {
        var parent = node.treeParent
        while (parent != null) {
            if (parent.elementType === elementType) return true
            parent = parent.treeParent
        }
        return false
    }

    private fun isSignificant(node: ASTNode): Boolean {
        val type = node.elementType
        return type !== TokenType.WHITE_SPACE && type !== SwiftTokenTypes.COMMENT
    }

    private fun firstSignificantChild(node: ASTNode): ASTNode? {
        var child = node.firstChildNode
        while (child != null && !isSignificant(child)) child = child.treeNext
        return child
    }

    private fun nextSignificantSibling(node: ASTNode): ASTNode? {
        var sibling = node.treeNext
        while (sibling != null && !isSignificant(sibling)) sibling = sibling.treeNext
        return sibling
    }

    private fun prevSignificantSibling(node: ASTNode): ASTNode? {
        var sibling = node.treePrev
        while (sibling != null && !isSignificant(sibling)) sibling = sibling.treePrev
        return sibling
    }

    private fun collectDeclarations(
        typeScopes: MutableMap<ASTNode, MutableMap<String, TextAttributesKey>>,
        leaves: List<Leaf>,
        leafIndexByNode: Map<ASTNode, Int>,
        keys: MutableMap<Int, TextAttributesKey>,
        callableScopes: MutableMap<ASTNode, MutableMap<String, TextAttributesKey>>,
        staticProperties: MutableSet<String>,
        membersByTypeName: MutableMap<String, MutableMap<String, TextAttributesKey>>,
        fileScope: MutableMap<String, TextAttributesKey>,
        enumCases: MutableSet<String>,
        node: ASTNode,
        enclosingType: ASTNode?,
        enclosingTypeName: String?,
    ) {
        // Walks the whole tree once. A member container becomes the enclosing type for everything
        // below it. Callables get their own scope holding generic and parameter names. Variables
        // and enum cases are registered in the nearest enclosing type, and under that type's name
        // for sharing with extensions. Callables do not reset the enclosing type, so a variable
        // declaration node inside a method body is recorded in the type's scope.
        val elementType = node.elementType
        var nextEnclosingType = enclosingType
        var nextEnclosingTypeName = enclosingTypeName

        if (elementType in MEMBER_CONTAINER_NODES) {
            nextEnclosingType = node
            nextEnclosingTypeName = extractContainerTypeName(node)
            val scope = typeScopes.getOrPut(node) { HashMap() }
            // Generic parameters of a type go into the type scope, so lookupTypeParameter finds
            // them from any member.
            collectGenericParameters(node, leaves, leafIndexByNode, keys, scope)
        } else if (elementType in CALLABLE_OR_GENERIC_NODES) {
            val scope = callableScopes.getOrPut(node) { HashMap() }
            collectGenericParameters(node, leaves, leafIndexByNode, keys, scope)
            collectCallableParameters(node, scope)
        } else if (elementType === SwiftTokenTypes.SWIFT_VARIABLE_DECLARATION) {
            val role = variableKey(node)
            for (name in extractDeclaredVariableNames(node)) {
                // staticProperties is one file-wide set of names, not tied to their types.
                if (role == SwiftSyntaxHighlighter.STATIC_PROPERTY) staticProperties.add(name)
                if (enclosingType != null) {
                    // The first declaration of a name in a container keeps its key.
                    typeScopes.getOrPut(enclosingType) { HashMap() }.putIfAbsent(name, role)
                    if (enclosingTypeName != null)
                        membersByTypeName.getOrPut(enclosingTypeName) { HashMap() }.putIfAbsent(name, role)
                } else {
                    // Declarations outside any container are file-level names, and the first one
                    // of a name keeps its key.
                    fileScope.putIfAbsent(name, role)
                }
            }
        } else if (elementType === SwiftTokenTypes.SWIFT_ENUM_CASE_ELEMENT) {
            firstSignificantChild(node)?.takeIf { SwiftHighlightingLexer.isNameToken(it.elementType) }?.let { nameNode ->
                val caseName = cleanIdentifier(nameNode.text)
                // enumCases is also file-wide, so any enum in this file that declares `red` lets
                // `.red` be colored as an enum case.
                enumCases.add(caseName)
                if (enclosingType != null) {
                    typeScopes.getOrPut(enclosingType) { HashMap() }.putIfAbsent(caseName, SwiftSyntaxHighlighter.ENUM_CASE)
                    if (enclosingTypeName != null)
                        membersByTypeName.getOrPut(enclosingTypeName) { HashMap() }.putIfAbsent(caseName, SwiftSyntaxHighlighter.ENUM_CASE)
                }
            }
        }

        var child = node.firstChildNode
        while (child != null) {
            // Only composite children are visited, since token leaves hold no declarations.
            if (child.firstChildNode != null) {
                collectDeclarations(
                    typeScopes, leaves, leafIndexByNode, keys, callableScopes, staticProperties,
                    membersByTypeName, fileScope, enumCases, child, nextEnclosingType, nextEnclosingTypeName
                )
            }
            child = child.treeNext
        }
    }

    /**
     * start and end are absolute text offsets, and start is the key used in the result map.
     * startsLine records whether a newline comes before the token.
     */
    private class Leaf(val node: ASTNode, val start: Int, val end: Int, val startsLine: Boolean) {
        val type: IElementType get() = node.elementType
    }
}
