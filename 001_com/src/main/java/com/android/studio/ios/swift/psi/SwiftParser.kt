/*
 * Builds an IntelliJ PSI tree for Swift source that is tolerant of errors. It gives nodes only to
 * declarations, attributes, modifiers, parameters, type annotations and a few call expressions,
 * and steps over executable code token by token. parse keeps calling parseTopLevel until end of
 * input. parseTopLevel picks a handler from the current token, and type bodies call parseTopLevel
 * again, so nested members are handled the same way as top-level ones. The methods share no state
 * except the PsiBuilder position: each helper starts on its introducing token and stops on the
 * first token it did not consume. Keyword meaning is decided by short lookAhead checks, so the
 * cost of deciding stays linear in the input.
 */
package com.android.studio.ios.swift.psi

import com.intellij.lang.ASTNode
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType

/**
 * Has no fields; all parsing state lives in the PsiBuilder passed to parse, and the companion
 * holds only immutable token sets and limits.
 */
class SwiftParser : PsiParser {

    /**
     * The root marker is opened before any token is read and closed after the last one, so every
     * node built by the helpers ends up under the root element.
     */
    override fun parse(root: IElementType, builder: PsiBuilder): ASTNode {
        val rootMarker = builder.mark()
        while (!builder.eof()) {
            // At top level parseTopLevel returns false only when a `}` is current, either directly
            // or from an `#if` branch that met one. The stray brace is consumed here so the loop
            // always makes progress.
            if (!parseTopLevel(builder)) {
                builder.advanceLexer()
            }
        }
        rootMarker.done(root)
        return builder.treeBuilt
    }

    /**
     * Returns true after consuming at least one token. Returns false when a `}` is current,
     * leaving it unconsumed so that a type body loop can see its own closing brace. The order of
     * the branches matters. Modifier detection runs before declaration detection, so `class` in
     * `class func` becomes a MODIFIER rather than a class declaration. Control-flow keywords are
     * tested only after the declaration check.
     */
    private fun parseTopLevel(builder: PsiBuilder): Boolean {
        val token = builder.tokenType ?: return false
        return when {
            // A free-standing brace block, such as a closure or a `do` body after `do` was dropped
            // by the else branch, is skipped whole and gets no PSI.
            token === SwiftTokenTypes.LBRACE -> {
                skipBalanced(builder, SwiftTokenTypes.LBRACE, SwiftTokenTypes.RBRACE)
                true
            }
            // Every branch of the directive is parsed with parseTopLevel, so declarations in
            // inactive branches still get nodes. skipDirectiveCondition consumes the condition
            // that follows `#if`.
            token === SwiftTokenTypes.POUND_IF -> {
                builder.advanceLexer()
                skipDirectiveCondition(builder)
                // Parse through every branch instead of skipping inactive ones.
                while (!builder.eof() && builder.tokenType != SwiftTokenTypes.POUND_ELSE &&
                    builder.tokenType != SwiftTokenTypes.POUND_ELSEIF &&
                    builder.tokenType != SwiftTokenTypes.POUND_ENDIF
                ) {
                    // A `}` inside a branch belongs to an enclosing block. The whole directive
                    // then returns false with the brace still current, and the later branches and
                    // `#endif` are left for the caller's loop to step over.
                    if (!parseTopLevel(builder)) {
                        if (builder.tokenType === SwiftTokenTypes.RBRACE) return false
                        builder.advanceLexer()
                    }
                }
                // Each pass consumes one `#else` or `#elseif` and, for `#elseif`, its condition.
                // It then parses that branch up to the next directive token. A nested `#if` inside
                // a branch consumes its own `#endif` through the recursive call, so only this
                // directive's `#endif` ends the loop.
                while (!builder.eof() && builder.tokenType != SwiftTokenTypes.POUND_ENDIF) {
                    val directive = builder.tokenType
                    builder.advanceLexer()
                    if (directive === SwiftTokenTypes.POUND_ELSEIF) skipDirectiveCondition(builder)
                    while (!builder.eof() && builder.tokenType != SwiftTokenTypes.POUND_ELSE &&
                        builder.tokenType != SwiftTokenTypes.POUND_ELSEIF &&
                        builder.tokenType != SwiftTokenTypes.POUND_ENDIF
                    ) {
                        if (!parseTopLevel(builder)) {
                            if (builder.tokenType === SwiftTokenTypes.RBRACE) return false
                            builder.advanceLexer()
                        }
                    }
                }
                // At end of input there is no `#endif` to consume, and the directive still counts
                // as handled.
                if (builder.tokenType === SwiftTokenTypes.POUND_ENDIF) builder.advanceLexer()
                true
            }
            token === SwiftTokenTypes.IMPORT_KEYWORD -> {
                parseImport(builder)
                true
            }
            token === SwiftTokenTypes.OPERATOR_KEYWORD -> {
                parseOperatorDecl(builder)
                true
            }
            token === SwiftTokenTypes.DOT -> {
                // Swift implicit member expression, e.g. .public as an attribute argument.
                // Cannot be a declaration — skip it and its member name/expression.
                builder.advanceLexer()
                // The dot and one member name are consumed, but a brace is never taken as the
                // member. This keeps brace nesting intact for the enclosing body loop.
                if (!builder.eof() && builder.tokenType !== SwiftTokenTypes.LBRACE &&
                    builder.tokenType !== SwiftTokenTypes.RBRACE
                ) builder.advanceLexer()
                true
            }
            token === SwiftTokenTypes.AT -> {
                parseAttribute(builder)
                true
            }
            // Modifiers become separate MODIFIER siblings in front of the declaration they
            // precede, not children of it.
            isModifierInContext(builder) -> {
                parseModifier(builder)
                true
            }
            isDeclarationInContext(builder) -> {
                parseDeclaration(builder)
                true
            }
            // `else` and `catch` are in this set, so the tail of an `if … else` or `do … catch` is
            // skipped as its own statement after the first block has been consumed.
            token in CONTROL_FLOW_STATEMENT_KEYWORDS -> {
                skipControlFlowStatement(builder)
                true
            }
            token === SwiftTokenTypes.REPEAT_KEYWORD -> {
                skipRepeatWhileStatement(builder)
                true
            }
            // The closing brace is left in place for the caller that owns the block.
            token === SwiftTokenTypes.RBRACE -> false
            else -> {
                // Any other token, such as an expression operand or a `do` keyword, is dropped
                // with no node.
                builder.advanceLexer()
                true
            }
        }
    }

    /**
     * Trace for `if let name = name { body }`: `if` is consumed, and `let` is a declaration
     * keyword but also a header binding, so it is consumed. `name`, `=` and `name` are consumed
     * one by one, and the brace block ends the statement. For `guard x else { return }`, `else` is
     * simply consumed and the block again ends the statement.
     */
    private fun skipControlFlowStatement(builder: PsiBuilder) {
        // Skips an executable statement such as if/guard/while/for/switch/catch, including its
        // condition and its body, without building PSI for it.
        builder.advanceLexer()
        // `}` and `;` end the statement without being consumed, so a body loop still sees its
        // closing brace.
        while (!builder.eof() && builder.tokenType !== SwiftTokenTypes.RBRACE &&
            builder.tokenType !== SwiftTokenTypes.SEMICOLON
        ) {
            // Stop where a member modifier or declaration begins, except the `let`/`var`/`case`
            // bindings of a condition list (for example `if let name = name`).
            if (isModifierInContext(builder) ||
                isDeclarationInContext(builder) && builder.tokenType !in HEADER_BINDING_KEYWORDS
            ) break
            when (builder.tokenType) {
                SwiftTokenTypes.DOT -> {
                    // Consume implicit member expressions, including `.none` and `.success(...)`,
                    // so their member names are not mistaken for declaration keywords.
                    builder.advanceLexer()
                    if (!builder.eof() && builder.tokenType !== SwiftTokenTypes.LBRACE &&
                        builder.tokenType !== SwiftTokenTypes.RBRACE
                    ) builder.advanceLexer()
                }
                SwiftTokenTypes.LPAREN -> skipBalanced(builder, SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN)
                SwiftTokenTypes.LBRACKET -> skipBalanced(builder, SwiftTokenTypes.LBRACKET, SwiftTokenTypes.RBRACKET)
                // After the body, the method returns. A following `else` is then picked up by
                // parseTopLevel as a new control-flow statement. A `switch` body, including its
                // `case` lines, is consumed here whole, so those cases never reach
                // parseEnumCaseDeclaration.
                SwiftTokenTypes.LBRACE -> {
                    skipBalanced(builder, SwiftTokenTypes.LBRACE, SwiftTokenTypes.RBRACE)
                    // A directly following brace block is consumed as well.
                    if (builder.tokenType === SwiftTokenTypes.LBRACE) {
                        skipBalanced(builder, SwiftTokenTypes.LBRACE, SwiftTokenTypes.RBRACE)
                    }
                    break
                }
                else -> builder.advanceLexer()
            }
        }
    }

    /**
     * Returns early, leaving the current token, when `repeat` is not followed by a block or the
     * block is not followed by `while`. The condition loop consumes parenthesised and bracketed
     * groups whole, so newlines inside them never end the condition.
     */
    private fun skipRepeatWhileStatement(builder: PsiBuilder) {
        builder.advanceLexer()
        if (builder.tokenType !== SwiftTokenTypes.LBRACE) return
        skipBalanced(builder, SwiftTokenTypes.LBRACE, SwiftTokenTypes.RBRACE)
        if (builder.tokenType !== SwiftTokenTypes.WHILE_KEYWORD) return
        builder.advanceLexer()
        // Starting from the `while` keyword means the first condition token is always consumed,
        // even when it is on the next line.
        var previousTokenType: IElementType? = SwiftTokenTypes.WHILE_KEYWORD
        while (!builder.eof()) {
            val tokenType = builder.tokenType
            // repeat-while is structurally a statement. Its condition must not consume the
            // following multiline call, property, or subsequent declaration.
            if (tokenType === SwiftTokenTypes.RBRACE ||
                tokenType === SwiftTokenTypes.SEMICOLON ||
                tokenType === SwiftTokenTypes.LBRACE
            ) break
            // Preserve multiline expressions only when the previous token clearly requires the
            // condition to continue. Otherwise a newline ends the condition.
            val continuesExpression = previousTokenType === SwiftTokenTypes.WHILE_KEYWORD ||
                previousTokenType === SwiftTokenTypes.OPERATOR ||
                previousTokenType === SwiftTokenTypes.COMMA ||
                tokenType === SwiftTokenTypes.OPERATOR ||
                tokenType === SwiftTokenTypes.DOT
            // Trace for `repeat { } while` followed by `x > 0` on the next line and then `let y =
            // 1`. `x` follows `while`, so it is taken. `>` is an operator, and `0` follows an
            // operator, so both are taken. `let` has `0` before it and starts a new line, so the
            // loop stops there.
            if (!continuesExpression && startsNewLine(builder)) break
            when (tokenType) {
                SwiftTokenTypes.LPAREN -> skipBalanced(builder, SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN)
                SwiftTokenTypes.LBRACKET -> skipBalanced(builder, SwiftTokenTypes.LBRACKET, SwiftTokenTypes.RBRACKET)
                else -> builder.advanceLexer()
            }
            previousTokenType = tokenType
        }
    }

    /**
     * Scans backwards from the character just before the current token. It returns true at the
     * first `\n` or `\r` and false at the first other non-whitespace character. Text such as a
     * comment on the same line therefore counts as not starting a new line.
     */
    private fun startsNewLine(builder: PsiBuilder): Boolean {
        val text = builder.originalText
        var offset = builder.currentOffset - 1
        while (offset >= 0) {
            val character = text[offset]
            if (character == '\n' || character == '\r') return true
            if (!character.isWhitespace()) return false
            offset--
        }
        // Reaching the start of the text with only whitespace before the token counts as a new
        // line.
        return true
    }

    /**
     * Consumes the condition after `#if` or `#elseif`. It stops before another directive, an
     * attribute, a modifier or a declaration on the same line, or right after a consumed span
     * whose text includes a newline.
     */
    private fun skipDirectiveCondition(builder: PsiBuilder) {
        while (!builder.eof()) {
            val tokenOffset = builder.currentOffset
            val tokenType = builder.tokenType
            if (tokenType === SwiftTokenTypes.POUND_IF ||
                tokenType === SwiftTokenTypes.POUND_ELSE ||
                tokenType === SwiftTokenTypes.POUND_ELSEIF ||
                tokenType === SwiftTokenTypes.POUND_ENDIF ||
                tokenType === SwiftTokenTypes.AT ||
                isModifierInContext(builder) ||
                isDeclarationInContext(builder)
            ) {
                break
            }
            if (tokenType === SwiftTokenTypes.LPAREN) {
                skipBalanced(builder, SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN)
            } else {
                builder.advanceLexer()
            }
            // The span runs from the start of the consumed token to the start of the next one, so
            // it includes the whitespace after the token. For `#if os(iOS) && DEBUG` followed by a
            // newline, the spans `os`, `(iOS) ` and `&& ` have no newline. The span `DEBUG` plus
            // its newline does, and the condition ends there.
            val tokenEndOffset = builder.currentOffset
            // The condition ends once a consumed span contains a newline.
            if (builder.originalText.subSequence(tokenOffset, tokenEndOffset).contains('\n')) break
        }
    }

    /**
     * No PSI node is created for an import; its tokens become plain children of the enclosing
     * node. The optional kind keyword comes before the module path, as in `import struct A.B`.
     */
    private fun parseImport(builder: PsiBuilder) {
        builder.advanceLexer() // skip import
        // optional kind
        if (builder.tokenType in IMPORT_KIND_KEYWORDS) builder.advanceLexer()
        // module path (components may be keywords)
        if (builder.tokenType === SwiftTokenTypes.IDENTIFIER ||
            isKeywordToken(builder.tokenType)) {
            builder.advanceLexer()
            while (builder.tokenType === SwiftTokenTypes.DOT) {
                builder.advanceLexer()
                // The component after each dot is consumed whatever its token type, so keywords
                // and other tokens are accepted as path components.
                if (!builder.eof()) builder.advanceLexer()
            }
        }
    }

    /**
     * Handles `operator` after any `prefix`, `infix` or `postfix` modifiers, which parseTopLevel
     * has already turned into MODIFIER nodes. The name, the optional `: Group` and the optional
     * braced body produce no node of their own.
     */
    private fun parseOperatorDecl(builder: PsiBuilder) {
        builder.advanceLexer() // skip operator
        // operator name: can be OPERATOR token or multiple OPERATOR tokens
        if (builder.tokenType in SwiftTokenTypes.OPERATOR_NAME_TOKENS) {
            consumeOperatorName(builder)
        }
        // optional precedencegroup: identifier
        if (builder.tokenType === SwiftTokenTypes.COLON) {
            builder.advanceLexer()
            if (builder.tokenType === SwiftTokenTypes.IDENTIFIER) builder.advanceLexer()
        }
        // optional braced body
        if (builder.tokenType === SwiftTokenTypes.LBRACE) {
            skipBalanced(builder, SwiftTokenTypes.LBRACE, SwiftTokenTypes.RBRACE)
        }
    }

    /**
     * The first operator token is always consumed, even a `<`. Later tokens are joined only when
     * each one starts exactly where the previous one ended. For `func ==<T>(…)`, `==` is consumed
     * and the adjacent `<` is refused, so skipAngleBrackets can handle `<T>`.
     */
    private fun consumeOperatorName(builder: PsiBuilder) {
        // A null token text counts as zero length, so the next token can only join if it starts at
        // the current token's own offset.
        var lastEnd = builder.currentOffset + (builder.tokenText?.length ?: 0)
        builder.advanceLexer()

        // Custom operators may be lexed as multiple operator tokens. Only
        // directly adjacent operator-name tokens are joined; whitespace-separated
        // code is never consumed.
        while (!builder.eof() &&
            builder.currentOffset == lastEnd &&
            builder.tokenType in SwiftTokenTypes.OPERATOR_NAME_TOKENS &&
            // `<` opens generic parameter lists. Treating it as an operator
            // character makes `operator Name<T>` consume the whole declaration.
            !(builder.tokenType === SwiftTokenTypes.OPERATOR && builder.tokenText == "<")
        ) {
            lastEnd = builder.currentOffset + (builder.tokenText?.length ?: 0)
            builder.advanceLexer()
        }
    }

    /**
     * Builds an ATTRIBUTE node covering `@`, a possibly dotted name, optional generic arguments
     * and optional parenthesised arguments. When no name follows `@`, the node covers only the
     * `@`. The node is a sibling of the declaration it decorates, not its parent.
     */
    private fun parseAttribute(builder: PsiBuilder) {
        val marker = builder.mark()
        builder.advanceLexer() // skip @
        // Attribute name, possibly qualified; keywords are allowed
        if (builder.tokenType === SwiftTokenTypes.IDENTIFIER ||
            isKeywordToken(builder.tokenType)) {
            builder.advanceLexer()
            while (builder.tokenType === SwiftTokenTypes.DOT) {
                builder.advanceLexer()
                if (builder.tokenType === SwiftTokenTypes.IDENTIFIER ||
                    isKeywordToken(builder.tokenType)
                ) {
                    builder.advanceLexer()
                }
            }
            // Generic type attribute arguments, e.g. @Resource<NSDictionary>
            if (builder.tokenType === SwiftTokenTypes.OPERATOR &&
                builder.tokenText == "<"
            ) {
                skipAngleBrackets(builder)
            }
            // Optional parenthesized arguments
            if (builder.tokenType === SwiftTokenTypes.LPAREN) {
                // Unlike the attribute handling inside parseType, a parenthesis here is taken as
                // the argument list even when whitespace separates it from the name.
                skipBalanced(builder, SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN)
            }
        }
        marker.done(SwiftTokenTypes.ATTRIBUTE)
    }

    /**
     * Wraps one modifier token, and a `(…)` group right after it such as `(set)`, in a MODIFIER
     * node. When `class` acts as a modifier, the node covers only `class`.
     */
    private fun parseModifier(builder: PsiBuilder) {
        val marker = builder.mark()
        builder.advanceLexer() // modifier name
        // optional parentheses like private(set)
        if (builder.tokenType === SwiftTokenTypes.LPAREN) {
            skipBalanced(builder, SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN)
        }
        marker.done(SwiftTokenTypes.MODIFIER)
    }

    /**
     * Called only after isDeclarationInContext has accepted the current keyword. Each branch
     * consumes at least that keyword, which keeps parseTopLevel's guarantee that true means
     * progress.
     */
    private fun parseDeclaration(builder: PsiBuilder) {
        val token = builder.tokenType ?: return
        when {
            token === SwiftTokenTypes.CLASS_KEYWORD ->
                parseTypeDeclaration(builder, SwiftTokenTypes.SWIFT_CLASS_DECL)
            token === SwiftTokenTypes.STRUCT_KEYWORD ->
                parseTypeDeclaration(builder, SwiftTokenTypes.SWIFT_STRUCT_DECL)
            token === SwiftTokenTypes.ENUM_KEYWORD ->
                parseTypeDeclaration(builder, SwiftTokenTypes.SWIFT_ENUM_DECL)
            token === SwiftTokenTypes.PROTOCOL_KEYWORD ->
                parseTypeDeclaration(builder, SwiftTokenTypes.SWIFT_PROTOCOL_DECL)
            token === SwiftTokenTypes.EXTENSION_KEYWORD ->
                parseTypeDeclaration(builder, SwiftTokenTypes.SWIFT_EXTENSION_DECL)
            token === SwiftTokenTypes.ACTOR_KEYWORD ->
                parseTypeDeclaration(builder, SwiftTokenTypes.SWIFT_ACTOR_DECL)
            token === SwiftTokenTypes.PRECEDENCEGROUP_KEYWORD ->
                parseTypeDeclaration(builder, SwiftTokenTypes.SWIFT_PRECEDENCEGROUP_DECL)
            token === SwiftTokenTypes.FUNC_KEYWORD ->
                parseCallableDeclaration(builder, SwiftTokenTypes.SWIFT_FUNC_DECL, false)
            token === SwiftTokenTypes.INIT_KEYWORD ->
                parseCallableDeclaration(builder, SwiftTokenTypes.SWIFT_INIT_DECL, false)
            // The flag tells parseCallableDeclaration that there is no name, so after `subscript`
            // it goes straight to the generic and parameter checks.
            token === SwiftTokenTypes.SUBSCRIPT_KEYWORD ->
                parseCallableDeclaration(builder, SwiftTokenTypes.SWIFT_SUBSCRIPT_DECL, true)
            token === SwiftTokenTypes.MACRO_KEYWORD ->
                parseCallableDeclaration(builder, SwiftTokenTypes.SWIFT_MACRO_DECL, false)
            token === SwiftTokenTypes.DEINIT_KEYWORD ->
                parseDeinitDeclaration(builder)
            token === SwiftTokenTypes.TYPEALIAS_KEYWORD ->
                parseTypealiasDeclaration(builder, SwiftTokenTypes.SWIFT_TYPEALIAS_DECL)
            token === SwiftTokenTypes.ASSOCIATEDTYPE_KEYWORD ->
                parseTypealiasDeclaration(builder, SwiftTokenTypes.SWIFT_ASSOCIATEDTYPE_DECL)
            token === SwiftTokenTypes.CASE_KEYWORD ->
                parseEnumCaseDeclaration(builder)
            token === SwiftTokenTypes.VAR_KEYWORD || token === SwiftTokenTypes.LET_KEYWORD ->
                parseVariableDeclaration(builder)
            else -> builder.advanceLexer()
        }
    }

    /**
     * The node spans the keyword, the header and the body, and members parsed in the body become
     * its children. A header cut short by a directive, an attribute, a modifier or a declaration
     * still produces a closed node without a body.
     */
    private fun parseTypeDeclaration(builder: PsiBuilder, declType: IElementType) {
        val marker = builder.mark()

        builder.advanceLexer() // skip keyword

        // Name (optional in some constructs)
        if (builder.tokenType === SwiftTokenTypes.IDENTIFIER ||
            isKeywordToken(builder.tokenType)) {
            builder.advanceLexer()
            // Accepts dotted names such as `extension Outer.Inner`. A dot with no usable component
            // after it is consumed alone.
            while (builder.tokenType === SwiftTokenTypes.DOT) {
                builder.advanceLexer()
                if (builder.tokenType === SwiftTokenTypes.IDENTIFIER ||
                    isKeywordToken(builder.tokenType)
                ) {
                    builder.advanceLexer()
                }
            }
        }

        // previousTokenType drives the `class` check in the inheritance list. inheritanceListSeen
        // lets an attribute after the colon, as in `: @unchecked Sendable`, be parsed inside the
        // header. Before any colon, an `@` ends the header instead.
        var previousTokenType: IElementType? = null
        var inheritanceListSeen = false
        while (!builder.eof() && builder.tokenType !== SwiftTokenTypes.LBRACE &&
            builder.tokenType !== SwiftTokenTypes.RBRACE
        ) {
            when (builder.tokenType) {
                SwiftTokenTypes.COLON -> {
                    inheritanceListSeen = true
                    previousTokenType = builder.tokenType
                    builder.advanceLexer() // skip :
                }
                SwiftTokenTypes.AT if inheritanceListSeen -> {
                    parseAttribute(builder)
                    previousTokenType = SwiftTokenTypes.AT
                }
                // Guarded so that `class` straight after `:` or `,` is consumed as part of the
                // header. It is not offered to isModifierInContext or isDeclarationInContext,
                // which would otherwise end the header.
                SwiftTokenTypes.CLASS_KEYWORD if previousTokenType === SwiftTokenTypes.COLON ||
                    previousTokenType === SwiftTokenTypes.COMMA -> {
                    // Protocol requirement: `class Type: Protocol`, not a nested declaration.
                    previousTokenType = builder.tokenType
                    builder.advanceLexer()
                }
                // If a conditional directive or an attribute reaches this header
                // point, let the top-level parser own it.
                SwiftTokenTypes.POUND_IF,
                SwiftTokenTypes.POUND_ELSE,
                SwiftTokenTypes.POUND_ELSEIF,
                SwiftTokenTypes.POUND_ENDIF,
                SwiftTokenTypes.AT -> break
                else -> {
                    // A following modifier or declaration ends a header that is
                    // missing its body.
                    if (isModifierInContext(builder) || isDeclarationInContext(builder)) break
                    // Generic parameters and `where` clauses are consumed here token by token.
                    // Parenthesised and bracketed groups are consumed whole so their contents
                    // cannot stop the header.
                    previousTokenType = builder.tokenType
                    if (builder.tokenType === SwiftTokenTypes.LPAREN) {
                        // parenthesized parts of the header
                        skipBalanced(builder, SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN)
                    } else if (builder.tokenType === SwiftTokenTypes.LBRACKET) {
                        skipBalanced(builder, SwiftTokenTypes.LBRACKET, SwiftTokenTypes.RBRACKET)
                    } else {
                        builder.advanceLexer()
                    }
                }
            }
        }

        // Body
        if (builder.tokenType === SwiftTokenTypes.LBRACE) {
            if (declType === SwiftTokenTypes.SWIFT_PRECEDENCEGROUP_DECL) {
                // precedencegroup PSI does not model body; just skip it
                skipBalanced(builder, SwiftTokenTypes.LBRACE, SwiftTokenTypes.RBRACE)
            } else {
                builder.advanceLexer() // skip {
                // Members go through parseTopLevel, so modifiers, attributes, nested types, `#if`
                // blocks and stray statements are handled as at top level.
                while (!builder.eof() && builder.tokenType !== SwiftTokenTypes.RBRACE) {
                    if (parseTopLevel(builder)) continue
                    // Stop at this type's closing brace; drop any other token that
                    // parseTopLevel did not consume so the loop keeps progressing.
                    if (builder.tokenType === SwiftTokenTypes.RBRACE) break
                    builder.advanceLexer()
                }
                // If the body is unclosed at end of input, nothing is consumed here and the node
                // still closes, extending to the end of the file.
                if (builder.tokenType === SwiftTokenTypes.RBRACE) builder.advanceLexer()
            }
        }

        marker.done(declType)
    }

    /**
     * Handles `func`, `init`, `subscript` and `macro`. The sequence is: optional name or `?`/`!`,
     * generics, a PARAMETER_LIST, then a loop over effects, the return type, `where` and a macro's
     * `=`, and finally an optional body. The body is skipped as a balanced block, so statements
     * inside functions get no PSI.
     */
    private fun parseCallableDeclaration(
        builder: PsiBuilder,
        declType: IElementType,
        isSubscript: Boolean,
    ) {
        val isInit = declType === SwiftTokenTypes.SWIFT_INIT_DECL
        val marker = builder.mark()

        builder.advanceLexer() // skip keyword

        // Name (for init: optional ? )
        if (isInit) {
            // init? optional
            if (builder.tokenType === SwiftTokenTypes.QUESTION_MARK ||
                builder.tokenType === SwiftTokenTypes.EXCLAMATION_MARK) {
                builder.advanceLexer()
            }
        } else if (!isSubscript) {
            // function name: can be identifier, keyword, or operator
            when {
                // Operator tokens are tested first so that `static func +(…)` keeps a multi-token
                // operator name together through consumeOperatorName.
                builder.tokenType in SwiftTokenTypes.OPERATOR_NAME_TOKENS -> {
                    // operator function name
                    consumeOperatorName(builder)
                }
                builder.tokenType === SwiftTokenTypes.IDENTIFIER ||
                    isKeywordToken(builder.tokenType) -> {
                    builder.advanceLexer()
                }
            }
        }

        // Generic <...>
        if (builder.tokenType === SwiftTokenTypes.OPERATOR &&
            builder.tokenText == "<") {
            skipAngleBrackets(builder)
        }

        // Parameter list
        if (builder.tokenType === SwiftTokenTypes.LPAREN) {
            parseParameterList(builder)
        }

        // Effects and return type, where clause
        loop@ while (!builder.eof()) {
            when (builder.tokenType) {
                in EFFECT_KEYWORDS -> {
                    builder.advanceLexer()
                    // throws(Error)
                    if (builder.tokenType === SwiftTokenTypes.LPAREN) {
                        skipBalanced(builder, SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN)
                    }
                }
                SwiftTokenTypes.ARROW -> {
                    parseReturnType(builder)
                }
                SwiftTokenTypes.WHERE_KEYWORD -> {
                    builder.advanceLexer()
                    skipWhereClause(builder)
                }
                // For declarations other than macros, `=` ends the header without being consumed,
                // and the token is left for the caller.
                SwiftTokenTypes.EQUALS -> {
                    // macro definition: `= #Name(...)`
                    if (declType === SwiftTokenTypes.SWIFT_MACRO_DECL) {
                        builder.advanceLexer()
                        // optional `#`, name and argument list
                        if (builder.tokenType === SwiftTokenTypes.POUND) builder.advanceLexer()
                        if (builder.tokenType === SwiftTokenTypes.IDENTIFIER) builder.advanceLexer()
                        if (builder.tokenType === SwiftTokenTypes.LPAREN) {
                            skipBalanced(builder, SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN)
                        }
                    }
                    break@loop
                }
                else -> break@loop
            }
        }

        // Body
        if (builder.tokenType === SwiftTokenTypes.LBRACE) {
            skipBalanced(builder, SwiftTokenTypes.LBRACE, SwiftTokenTypes.RBRACE)
        }

        marker.done(declType)
    }

    /**
     * Produces a SWIFT_DEINIT_DECL node for `deinit` and its optional body; no name or parameters
     * are looked for.
     */
    private fun parseDeinitDeclaration(builder: PsiBuilder) {
        val marker = builder.mark()

        builder.advanceLexer() // skip deinit

        // Body
        if (builder.tokenType === SwiftTokenTypes.LBRACE) {
            skipBalanced(builder, SwiftTokenTypes.LBRACE, SwiftTokenTypes.RBRACE)
        }

        marker.done(SwiftTokenTypes.SWIFT_DEINIT_DECL)
    }

    /**
     * Used for both `typealias` and `associatedtype`. Name, generic parameters, a `:` constraint,
     * an `= Type` value and a `where` clause are each optional and are read in that fixed order.
     * The types are consumed through parseType without their own annotation node.
     */
    private fun parseTypealiasDeclaration(builder: PsiBuilder, declType: IElementType) {
        val marker = builder.mark()

        builder.advanceLexer() // skip keyword

        // Name
        if (builder.tokenType === SwiftTokenTypes.IDENTIFIER ||
            isKeywordToken(builder.tokenType)) {
            builder.advanceLexer()
        }

        // Generic <...>
        if (builder.tokenType === SwiftTokenTypes.OPERATOR &&
            builder.tokenText == "<") {
            skipAngleBrackets(builder)
        }

        // : inheritance (associatedtype)
        if (builder.tokenType === SwiftTokenTypes.COLON) {
            builder.advanceLexer()
            parseType(builder, stopAtComma = false)
        }

        // = Type
        if (builder.tokenType === SwiftTokenTypes.EQUALS) {
            builder.advanceLexer()
            parseType(builder, stopAtComma = false)
        }

        // Where clause
        if (builder.tokenType === SwiftTokenTypes.WHERE_KEYWORD) {
            builder.advanceLexer()
            skipWhereClause(builder)
        }

        marker.done(declType)
    }

    /**
     * Produces one DECLARATION node for the whole `case` line, with a SWIFT_ENUM_CASE_ELEMENT
     * child per element. For `case a, b(Int), c = 1` there are three elements. If no name follows
     * `case`, the node holds only the keyword.
     */
    private fun parseEnumCaseDeclaration(builder: PsiBuilder) {
        val marker = builder.mark()

        builder.advanceLexer() // skip case

        // element1 [= value], element2
        while (!builder.eof()) {
            val token = builder.tokenType
            if (token !== SwiftTokenTypes.IDENTIFIER && !isKeywordToken(token)) break

            // The element node covers the name and its associated-value parentheses only. A raw
            // value after `=` falls outside it, directly under the DECLARATION node.
            val caseMarker = builder.mark()
            builder.advanceLexer() // name

            // associated value (parens)
            if (builder.tokenType === SwiftTokenTypes.LPAREN) {
                skipBalanced(builder, SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN)
            }
            caseMarker.done(SwiftTokenTypes.SWIFT_ENUM_CASE_ELEMENT)

            if (builder.tokenType === SwiftTokenTypes.EQUALS) {
                // Raw values are literals, optionally with a leading sign operator;
                // only that form is consumed.
                builder.advanceLexer() // skip =
                // Consumes a single operator token before the literal, which covers a leading sign
                // as in `= -1`.
                if (builder.tokenType === SwiftTokenTypes.OPERATOR) {
                    builder.advanceLexer()
                }
                if (builder.tokenType === SwiftTokenTypes.NUMBER_LITERAL ||
                    builder.tokenType === SwiftTokenTypes.STRING_LITERAL ||
                    builder.tokenType === SwiftTokenTypes.MULTILINE_STRING_LITERAL ||
                    builder.tokenType === SwiftTokenTypes.TRUE_KEYWORD ||
                    builder.tokenType === SwiftTokenTypes.FALSE_KEYWORD ||
                    builder.tokenType === SwiftTokenTypes.NIL_KEYWORD ||
                    builder.tokenType === SwiftTokenTypes.IDENTIFIER
                ) {
                    builder.advanceLexer()
                }
            }

            // Without a comma the declaration ends. A `:` or other token that follows is left for
            // the caller.
            if (builder.tokenType === SwiftTokenTypes.COMMA) {
                builder.advanceLexer()
            } else {
                break
            }
        }

        marker.done(SwiftTokenTypes.DECLARATION)
    }

    /**
     * Each comma-separated binding gets its own SWIFT_VARIABLE_DECLARATION node. In `let a = 1, b
     * = 2`, the first node covers `let a = 1` and the second `b = 2`. The initializer is consumed
     * token by token, and parenthesised groups are skipped whole, so commas inside calls never
     * split a binding.
     */
    private fun parseVariableDeclaration(builder: PsiBuilder) {
        var marker = builder.mark()

        builder.advanceLexer() // skip let/var

        consumeVariableName(builder)
        // hasInitializer turns on at `=`, including an `=` swallowed by a type annotation. From
        // then on a `:` (for example in a ternary) no longer opens an annotation, and a brace
        // block no longer ends the declaration. initializerIsPending is true only until the next
        // token after that `=`.
        var hasInitializer = false
        var initializerIsPending = false
        while (!builder.eof()) {
            val token = builder.tokenType
            // Stop at structural tokens, conditional directives, attributes, statement
            // keywords, or the next modifier or declaration, so following declarations
            // are not merged into this one. `if` and `switch` continue the declaration
            // only directly after `=`, where they form an expression.
            if (token === SwiftTokenTypes.RBRACE || token === SwiftTokenTypes.SEMICOLON ||
                token === SwiftTokenTypes.POUND_IF ||
                token === SwiftTokenTypes.POUND_ELSE ||
                token === SwiftTokenTypes.POUND_ELSEIF ||
                token === SwiftTokenTypes.POUND_ENDIF ||
                token === SwiftTokenTypes.AT ||
                token in STATEMENT_START_KEYWORDS ||
                ((token === SwiftTokenTypes.IF_KEYWORD ||
                    token === SwiftTokenTypes.SWITCH_KEYWORD) &&
                    !initializerIsPending) ||
                isModifierInContext(builder) ||
                isDeclarationInContext(builder)
            ) {
                break
            }
            when {
                token === SwiftTokenTypes.COLON && !hasInitializer -> {
                    builder.advanceLexer() // skip :
                    val annotationMarker = builder.mark()
                    // parseType returns true only when a closing `>` token also contains the
                    // assignment. For `var a: Set<Int>= []`, the `>=` token closes the generic
                    // arguments and consumes the `=`, so the initializer is treated as already
                    // started.
                    if (parseType(builder, stopAtComma = true)) {
                        hasInitializer = true
                        initializerIsPending = true
                    }
                    annotationMarker.done(SwiftTokenTypes.TYPE_ANNOTATION)
                }
                // The finished binding is closed before the comma. A fresh marker starts at the
                // next name, and both flags are reset.
                token === SwiftTokenTypes.COMMA -> {
                    marker.done(SwiftTokenTypes.SWIFT_VARIABLE_DECLARATION)
                    builder.advanceLexer() // skip ,
                    marker = builder.mark()
                    consumeVariableName(builder)
                    hasInitializer = false
                    initializerIsPending = false
                }
                token === SwiftTokenTypes.EQUALS -> {
                    hasInitializer = true
                    initializerIsPending = true
                    builder.advanceLexer()
                }
                else -> {
                    // Any token other than `:`, `,` or `=` clears initializerIsPending. For `let x
                    // = if c { … } else { … }`, `if` is allowed straight after `=` and then
                    // consumed; the blocks are skipped, and `else` is also consumed here.
                    initializerIsPending = false
                    // Treat a potential generic argument list as part of the
                    // initializer expression, but do not commit to it: ordinary
                    // `foo < bar` comparisons are common. If it is not followed
                    // by a call or member access, roll back and continue.
                    if (token === SwiftTokenTypes.OPERATOR &&
                        builder.tokenText == "<" &&
                        builder.rawLookup(-1) === SwiftTokenTypes.IDENTIFIER
                    ) {
                        val genericMarker = builder.mark()
                        // The token budget caps the speculative scan. A list that has not closed
                        // within 256 tokens reports false and is rolled back.
                        val closed = skipAngleBrackets(
                            builder,
                            MAX_SPECULATIVE_GENERIC_TOKENS,
                        )
                        // Accept this parse only for generic call syntax. Ordinary
                        // statements such as `if test.foo<boo>bar { ... }` must not
                        // treat the parsed generic list as a completed initializer;
                        // their braces are part of the enclosing expression or block.
                        if (closed &&
                            (builder.tokenType === SwiftTokenTypes.LPAREN ||
                                builder.tokenType === SwiftTokenTypes.DOT)
                        ) {
                            // Accepted for forms like `Array<Int>()` or `Foo<T>.bar`. After a
                            // rollback only the `<` is consumed, and `x<y` continues as a
                            // comparison.
                            genericMarker.drop()
                        } else {
                            genericMarker.rollbackTo()
                            builder.advanceLexer()
                        }
                    } else if (token === SwiftTokenTypes.DOT) {
                        // Members can be contextual keywords, such as
                        // `Editor.case` or `Mode.default`. Consume them here
                        // instead of re-entering the declaration loop on the
                        // keyword.
                        builder.advanceLexer()
                        if (!builder.eof() &&
                            (builder.tokenType === SwiftTokenTypes.IDENTIFIER ||
                                isKeywordToken(builder.tokenType))
                        ) {
                            builder.advanceLexer()
                        }
                    } else if (token === SwiftTokenTypes.LPAREN) {
                        skipBalanced(builder, SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN)
                    } else if (token === SwiftTokenTypes.LBRACKET) {
                        // Every bracket group in the declaration, including a subscript such as
                        // `a[0]`, goes through parseArrayLiteral, so calls inside it can become
                        // CALL_EXPRESSION nodes.
                        parseArrayLiteral(builder)
                    } else if (token === SwiftTokenTypes.LBRACE) {
                        // Without an initializer, a brace block is the accessor
                        // block and ends the declaration.
                        skipBalanced(builder, SwiftTokenTypes.LBRACE, SwiftTokenTypes.RBRACE)
                        if (!hasInitializer) break
                    } else {
                        builder.advanceLexer()
                    }
                }
            }
        }
        // Closes the last binding, or the only one, at whatever token stopped the loop; that token
        // is left for the caller.
        marker.done(SwiftTokenTypes.SWIFT_VARIABLE_DECLARATION)
    }

    /**
     * Consumes a tuple pattern, an identifier, or a keyword used as a name. When nothing matches,
     * nothing is consumed, and the main loop's stop checks apply to the current token.
     */
    private fun consumeVariableName(builder: PsiBuilder) {
        val token = builder.tokenType ?: return
        // Tuple binding: (a, b): (A, B) = ...
        if (token === SwiftTokenTypes.LPAREN) {
            skipBalanced(builder, SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN)
        } else if (token === SwiftTokenTypes.IDENTIFIER) {
            builder.advanceLexer()
        } else if (isKeywordToken(token)) {
            // A keyword is consumed as the name only when the next token can follow
            // a pattern binding name (`:`, `=`, `,`, braces, `;` or end of input).
            val next = builder.lookAhead(1)
            if (next == null ||
                next === SwiftTokenTypes.COLON ||
                next === SwiftTokenTypes.EQUALS ||
                next === SwiftTokenTypes.COMMA ||
                next === SwiftTokenTypes.LBRACE ||
                next === SwiftTokenTypes.RBRACE ||
                next === SwiftTokenTypes.SEMICOLON
            ) {
                builder.advanceLexer()
            }
        }
    }

    /**
     * Consumes a bracket group up to its matching `]`, recursing for nested brackets. It builds
     * CALL_EXPRESSION nodes for identifiers followed by `(` or `{`, and skips implicit members,
     * parentheses and closures without nodes.
     */
    private fun parseArrayLiteral(builder: PsiBuilder) {
        builder.advanceLexer() // skip [

        while (!builder.eof() && builder.tokenType !== SwiftTokenTypes.RBRACKET) {
            when {
                builder.tokenType === SwiftTokenTypes.DOT -> {
                    // Shorthand: .north, .south, etc.
                    builder.advanceLexer()
                    // Skip following identifier
                    if (!builder.eof() && (builder.tokenType === SwiftTokenTypes.IDENTIFIER
                                || isKeywordToken(builder.tokenType))) {
                        builder.advanceLexer()
                    }
                }
                // Because lookAhead skips whitespace, `Foo (x)` and `Foo { … }` are treated as
                // calls as well as `Foo(x)`.
                builder.tokenType === SwiftTokenTypes.IDENTIFIER -> {
                    // Call expression: IDENT ( args ) or IDENT { trailing_closure }
                    val next = builder.lookAhead(1)
                    if (next === SwiftTokenTypes.LPAREN || next === SwiftTokenTypes.LBRACE) {
                        parseCallExpression(builder)
                    } else {
                        builder.advanceLexer()
                    }
                }
                builder.tokenType === SwiftTokenTypes.LBRACKET -> {
                    // Nested array
                    parseArrayLiteral(builder)
                }
                builder.tokenType === SwiftTokenTypes.LPAREN -> {
                    skipBalanced(builder, SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN)
                }
                builder.tokenType === SwiftTokenTypes.LBRACE -> {
                    // Closure as element
                    skipBalanced(builder, SwiftTokenTypes.LBRACE, SwiftTokenTypes.RBRACE)
                }
                else -> builder.advanceLexer()
            }
        }

        // At end of input there is no `]` to consume, and the literal ends where the input ends.
        if (builder.tokenType === SwiftTokenTypes.RBRACKET) {
            builder.advanceLexer()
        }
    }

    /**
     * The node covers the identifier, an optional argument list and an optional trailing closure
     * after it, as in `Item(id: 1) { … }`.
     */
    private fun parseCallExpression(builder: PsiBuilder) {
        val marker = builder.mark()
        builder.advanceLexer() // skip identifier
        if (builder.tokenType === SwiftTokenTypes.LPAREN) {
            skipBalanced(builder, SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN)
        }
        if (builder.tokenType === SwiftTokenTypes.LBRACE) {
            skipBalanced(builder, SwiftTokenTypes.LBRACE, SwiftTokenTypes.RBRACE)
        }
        marker.done(SwiftTokenTypes.CALL_EXPRESSION)
    }

    /**
     * The PARAMETER_LIST node spans from `(` to the matching `)` when present. Each parameter call
     * consumes at least one token, because the loop hands it only tokens other than `,`, `)` and
     * `}`.
     */
    private fun parseParameterList(builder: PsiBuilder) {
        val marker = builder.mark()
        builder.advanceLexer() // skip (

        // Stopping at `}` keeps an unclosed list from running into the enclosing body.
        while (!builder.eof() && builder.tokenType !== SwiftTokenTypes.RBRACE &&
            builder.tokenType !== SwiftTokenTypes.RPAREN
        ) {
            if (builder.tokenType === SwiftTokenTypes.COMMA) {
                builder.advanceLexer()
                continue
            }
            parseParameter(builder)
        }

        if (builder.tokenType === SwiftTokenTypes.RPAREN) builder.advanceLexer()
        marker.done(SwiftTokenTypes.PARAMETER_LIST)
    }

    /**
     * A PARAMETER node holds labels and names, then an optional TYPE_ANNOTATION, then any default
     * value. For `x: Int = max(1, 2)`, the `(1, 2)` group is skipped whole, so its comma does not
     * end the parameter.
     */
    private fun parseParameter(builder: PsiBuilder) {
        val marker = builder.mark()

        // labels and names
        while (!builder.eof() && builder.tokenType !== SwiftTokenTypes.COLON &&
            builder.tokenType !== SwiftTokenTypes.COMMA && builder.tokenType !== SwiftTokenTypes.RPAREN &&
            builder.tokenType !== SwiftTokenTypes.RBRACE
        ) {
            // Attributes placed among the labels become ATTRIBUTE children of the parameter.
            // Parenthesised groups here are skipped without a node.
            if (builder.tokenType === SwiftTokenTypes.AT) {
                parseAttribute(builder)
            } else if (builder.tokenType === SwiftTokenTypes.LPAREN) {
                // parenthesized tokens
                skipBalanced(builder, SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN)
            } else {
                builder.advanceLexer()
            }
        }

        // type annotation
        if (builder.tokenType === SwiftTokenTypes.COLON) {
            builder.advanceLexer()
            val annotationMarker = builder.mark()
            parseType(builder, stopAtComma = true)
            annotationMarker.done(SwiftTokenTypes.TYPE_ANNOTATION)
        }

        // default value / closure
        while (!builder.eof() && builder.tokenType !== SwiftTokenTypes.COMMA &&
            builder.tokenType !== SwiftTokenTypes.RPAREN && builder.tokenType !== SwiftTokenTypes.RBRACE
        ) {
            when (builder.tokenType) {
                SwiftTokenTypes.LPAREN ->
                    skipBalanced(builder, SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN)
                SwiftTokenTypes.LBRACKET ->
                    skipBalanced(builder, SwiftTokenTypes.LBRACKET, SwiftTokenTypes.RBRACKET)
                SwiftTokenTypes.LBRACE ->
                    skipBalanced(builder, SwiftTokenTypes.LBRACE, SwiftTokenTypes.RBRACE)
                else -> builder.advanceLexer()
            }
        }

        marker.done(SwiftTokenTypes.PARAMETER)
    }

    /**
     * RETURN_TYPE wraps the `->` and a TYPE_ANNOTATION holding the type that follows it.
     */
    private fun parseReturnType(builder: PsiBuilder) {
        val marker = builder.mark()
        builder.advanceLexer() // skip ->

        val typeMarker = builder.mark()
        parseType(builder, stopAtComma = false)
        typeMarker.done(SwiftTokenTypes.TYPE_ANNOTATION)

        marker.done(SwiftTokenTypes.RETURN_TYPE)
    }

    /**
     * At depth zero, expectingTypeStart chooses between two sets of tokens: those that may begin a
     * type term and those that may follow one. Inside parentheses, brackets or generic arguments
     * only the depth counters are tracked. Returns true only when a closing `>` token that also
     * carries `=` ends all nesting; otherwise it returns false once it stops.
     */
    private fun parseType(builder: PsiBuilder, stopAtComma: Boolean): Boolean {
        var bracketDepth = 0
        var parenDepth = 0
        var angleDepth = 0
        // When true, the next token starts a new type term.
        var expectingTypeStart = true

        while (!builder.eof()) {
            val tokenType = builder.tokenType ?: break
            // Using `<= 0` lets the depth-zero rules resume even when a stray closing token has
            // pushed one counter below zero.
            if (bracketDepth <= 0 && parenDepth <= 0 && angleDepth <= 0) {
                if ((stopAtComma && tokenType === SwiftTokenTypes.COMMA) ||
                    tokenType === SwiftTokenTypes.COLON ||
                    tokenType === SwiftTokenTypes.SEMICOLON ||
                    tokenType === SwiftTokenTypes.EQUALS ||
                    tokenType === SwiftTokenTypes.LBRACE ||
                    tokenType === SwiftTokenTypes.RBRACE ||
                    tokenType === SwiftTokenTypes.RPAREN ||
                    tokenType === SwiftTokenTypes.RBRACKET
                ) break

                // Trace for `(Int) -> Void {`. `(` opens depth 1. `Int` and `)` are consumed in
                // nested mode, and returning to depth zero sets expectingTypeStart to false. `->`
                // sets it to true again, `Void` is a primary type, and `{` ends the type.
                if (expectingTypeStart) {
                    when {
                        tokenType === SwiftTokenTypes.AT -> {
                            builder.advanceLexer()
                            var attributeName = ""
                            if (builder.tokenType === SwiftTokenTypes.IDENTIFIER ||
                                isKeywordToken(builder.tokenType)
                            ) {
                                attributeName = builder.tokenText.orEmpty()
                                builder.advanceLexer()
                                while (builder.tokenType === SwiftTokenTypes.DOT) {
                                    builder.advanceLexer()
                                    if (builder.tokenType === SwiftTokenTypes.IDENTIFIER ||
                                        isKeywordToken(builder.tokenType)
                                    ) {
                                        attributeName = builder.tokenText.orEmpty()
                                        builder.advanceLexer()
                                    }
                                }
                            }
                            if (builder.tokenType === SwiftTokenTypes.OPERATOR &&
                                builder.tokenText == "<"
                            ) {
                                skipAngleBrackets(builder)
                            }
                            // A type attribute such as `@escaping (Int) -> Void` is
                            // compact, while adjacent labels and parameter lists such
                            // as `@SelectionManaged (_ index: Int)` belong to an
                            // enclosing declaration header. Adjacency identifies the
                            // two cases without a backtracking parser.
                            val adjacentArgument =
                                builder.rawLookup(-1) !== TokenType.WHITE_SPACE ||
                                        attributeName == "convention" ||
                                        attributeName == "isolated"
                            if (builder.tokenType === SwiftTokenTypes.LPAREN &&
                                adjacentArgument
                            ) {
                                skipBalanced(builder, SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN)
                            }
                        }
                        // Prefix keywords such as `inout` or `some`, and a `~` as in `~Copyable`,
                        // leave expectingTypeStart true so that a term must still follow.
                        tokenType in PREFIX_TYPE_KEYWORDS ||
                            (tokenType === SwiftTokenTypes.OPERATOR && builder.tokenText == "~") ->
                            builder.advanceLexer()
                        tokenType in PRIMARY_TYPE_TOKENS ||
                            (tokenType === SwiftTokenTypes.PROTOCOL_KEYWORD) -> {
                            builder.advanceLexer()
                            expectingTypeStart = false
                        }
                        // A parenthesis or bracket at the start of a term opens a tuple or
                        // function type, or an array or dictionary type; its contents are handled
                        // in nested mode.
                        tokenType === SwiftTokenTypes.LPAREN -> {
                            parenDepth++
                            builder.advanceLexer()
                        }
                        tokenType === SwiftTokenTypes.LBRACKET -> {
                            bracketDepth++
                            builder.advanceLexer()
                        }
                        else -> break
                    }
                    continue
                }

                when {
                    tokenType === SwiftTokenTypes.DOT -> {
                        builder.advanceLexer()
                        expectingTypeStart = true
                    }
                    // `<` after a term opens generic arguments, for example `Array<Int>`.
                    tokenType === SwiftTokenTypes.OPERATOR && builder.tokenText == "<" -> {
                        angleDepth++
                        builder.advanceLexer()
                    }
                    // Postfix markers keep the current term open: `?`, `!`, the variadic `...`,
                    // and combined operator tokens such as `??` in `Int??`.
                    tokenType === SwiftTokenTypes.QUESTION_MARK ||
                        tokenType === SwiftTokenTypes.EXCLAMATION_MARK ||
                        (tokenType === SwiftTokenTypes.OPERATOR &&
                                (builder.tokenText == "..." || builder.tokenText == "??" ||
                                        builder.tokenText == "?!" || builder.tokenText == "!?")) ->
                        builder.advanceLexer()
                    // `&` starts another protocol in a composition such as `A & B`.
                    tokenType === SwiftTokenTypes.OPERATOR && builder.tokenText == "&" -> {
                        builder.advanceLexer()
                        expectingTypeStart = true
                    }
                    // Effects inside a function type, as in `() async throws -> T`, are consumed
                    // here, including a typed `throws(E)`.
                    tokenType in EFFECT_KEYWORDS -> {
                        builder.advanceLexer()
                        if (builder.tokenType === SwiftTokenTypes.LPAREN) {
                            skipBalanced(builder, SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN)
                        }
                    }
                    tokenType === SwiftTokenTypes.ARROW -> {
                        builder.advanceLexer()
                        expectingTypeStart = true
                    }
                    else -> break
                }
                continue
            }

            // Braces, `;`, modifiers and declaration keywords stop the type even inside open
            // parentheses or generic arguments, so an unbalanced type cannot consume a body.
            // `protocol` followed by an operator stays inside the type.
            if (tokenType === SwiftTokenTypes.LBRACE ||
                tokenType === SwiftTokenTypes.RBRACE ||
                tokenType === SwiftTokenTypes.SEMICOLON ||
                (isDeclarationInContext(builder) &&
                        (tokenType !== SwiftTokenTypes.PROTOCOL_KEYWORD ||
                            builder.lookAhead(1) !== SwiftTokenTypes.OPERATOR)) ||
                isModifierInContext(builder)
            ) break

            // Inside brackets, parentheses or generic arguments only the nesting
            // depth is tracked. An operator such as `>=` closes the generic
            // arguments and continues with a trailing operator.
            var closesWithTrailingOperator = false
            var closesWithAssignment = false
            when (tokenType) {
                SwiftTokenTypes.LPAREN -> parenDepth++
                SwiftTokenTypes.RPAREN -> parenDepth--
                SwiftTokenTypes.LBRACKET -> bracketDepth++
                SwiftTokenTypes.RBRACKET -> bracketDepth--
                SwiftTokenTypes.OPERATOR -> {
                    val text = builder.tokenText.orEmpty()
                    if (text == "<") {
                        angleDepth++
                    } else {
                        // For `Array<Array<Int>>`, the `>>` token gives two closing angles and
                        // takes angleDepth from 2 to 0. For `>=`, one angle closes and the `=`
                        // remains as trailing text, which sets both flags.
                        val closingAngles = leadingClosingAngles(text)
                        if (closingAngles > 0) {
                            angleDepth = maxOf(0, angleDepth - closingAngles)
                            closesWithTrailingOperator = closingAngles < text.length
                            closesWithAssignment = closesWithTrailingOperator && text.endsWith("=")
                        }
                    }
                }
            }
            builder.advanceLexer()
            if (bracketDepth == 0 && parenDepth == 0 && angleDepth == 0) {
                // Returns as soon as a closing operator with trailing text ends all nesting; the
                // whole token, including for example its `=`, has already been consumed.
                if (closesWithTrailingOperator) return closesWithAssignment
                expectingTypeStart = false
            }
        }
        // Reached at end of input or when a stop token breaks the loop. In both cases the stop
        // token is left unconsumed.
        return false
    }

    /**
     * Returns false without consuming anything unless `<` is current. Otherwise it consumes
     * through the matching closing angle and returns true. It returns false if it stops first at a
     * brace, a `;`, end of input or the maxTokens budget. Trace for `<T, U<V>>`: depth goes 1,
     * then 2 at the second `<`, then 0 at `>>`.
     */
    private fun skipAngleBrackets(
        builder: PsiBuilder,
        maxTokens: Int = Int.MAX_VALUE,
    ): Boolean {
        if (builder.tokenType !== SwiftTokenTypes.OPERATOR ||
            builder.tokenText != "<"
        ) return false

        var depth = 1
        builder.advanceLexer()
        var consumed = 0
        // The budget counts loop passes, including those that skip a whole parenthesised group.
        while (!builder.eof() && consumed++ < maxTokens && depth > 0 &&
            builder.tokenType !== SwiftTokenTypes.LBRACE &&
            builder.tokenType !== SwiftTokenTypes.RBRACE &&
            builder.tokenType !== SwiftTokenTypes.SEMICOLON
        ) {
            when {
                builder.tokenType === SwiftTokenTypes.OPERATOR -> {
                    val operatorText = builder.tokenText.orEmpty()
                    when {
                        // Swift lexes consecutive source `>` characters as a
                        // single operator. Treat the token repetition itself as
                        // generic-depth closure; this is not a text lookahead.
                        operatorText == "<" -> depth++
                        else -> {
                            depth = maxOf(0, depth - leadingClosingAngles(operatorText))
                        }
                    }
                }
                // The balanced skip has already moved past the group, so the shared advance at the
                // bottom is bypassed.
                builder.tokenType === SwiftTokenTypes.LPAREN -> {
                    skipBalanced(builder, SwiftTokenTypes.LPAREN, SwiftTokenTypes.RPAREN)
                    continue
                }
            }
            builder.advanceLexer()
        }
        return depth == 0
    }

    /**
     * Counts the `>` characters at the start of an operator's text: `>>=` gives 2 and `==` gives
     * 0.
     */
    private fun leadingClosingAngles(operatorText: String): Int =
        operatorText.takeWhile { it == '>' }.length

    /**
     * Reads constraints such as `where T: P, U == Int`. Each constraint is a target type, then `:`
     * or `==` with another type, and a comma starts the next target. Trace: `T` stops at `:`, `P`
     * stops at `,`, `U` stops at `==`, `Int` stops at `{`. Any other token ends the clause.
     * Progress is guaranteed because expectingConstraintTarget is cleared even when parseType
     * consumes nothing.
     */
    private fun skipWhereClause(builder: PsiBuilder) {
        var expectingConstraintTarget = true

        while (!builder.eof() &&
            builder.tokenType !== SwiftTokenTypes.LBRACE &&
            builder.tokenType !== SwiftTokenTypes.RBRACE &&
            builder.tokenType !== SwiftTokenTypes.SEMICOLON &&
            builder.tokenType !== SwiftTokenTypes.POUND_IF &&
            builder.tokenType !== SwiftTokenTypes.POUND_ELSE &&
            builder.tokenType !== SwiftTokenTypes.POUND_ELSEIF &&
            builder.tokenType !== SwiftTokenTypes.POUND_ENDIF &&
            builder.tokenType !== SwiftTokenTypes.AT &&
            !isModifierInContext(builder) &&
            !isDeclarationInContext(builder)
        ) {
            when {
                expectingConstraintTarget -> {
                    parseType(builder, stopAtComma = true)
                    expectingConstraintTarget = false
                }
                builder.tokenType === SwiftTokenTypes.COLON ||
                    (builder.tokenType === SwiftTokenTypes.OPERATOR &&
                        builder.tokenText == "==") -> {
                    builder.advanceLexer()
                    parseType(builder, stopAtComma = true)
                }
                builder.tokenType === SwiftTokenTypes.COMMA -> {
                    builder.advanceLexer()
                    expectingConstraintTarget = true
                }
                else -> break
            }
        }
    }

    /**
     * Does nothing unless the open token is current. Only this one token pair is counted, so in `{
     * a { b } }` the depth goes 1, 2, 1, 0, and any other bracket kinds inside are ignored. An
     * unclosed group is consumed to end of input.
     */
    private fun skipBalanced(builder: PsiBuilder, openToken: IElementType, closeToken: IElementType) {
        if (builder.tokenType !== openToken) return

        builder.advanceLexer() // skip open
        var depth = 1
        while (!builder.eof() && depth > 0) {
            if (builder.tokenType === openToken) depth++
            else if (builder.tokenType === closeToken) depth--
            builder.advanceLexer()
        }
    }

    /**
     * Reserved modifiers always count. Contextual ones count only when a declaration start
     * follows. `class` counts when, after any run of modifier keywords, `func`, `var`, `let` or
     * `subscript` follows. Tokens reached with lookAhead are not consumed.
     */
    private fun isModifierInContext(builder: PsiBuilder): Boolean {
        val token = builder.tokenType ?: return false
        // Reserved keywords are unambiguous. For contextual
        // identifiers, decide from the following token instead of scanning
        // the rest of the construct; large member lists must stay linear.
        if (token in RESERVED_MODIFIER_KEYWORDS) return true
        if (token in MODIFIER_KEYWORDS) {
            return isFollowedByDeclarationStart(builder)
        }
        // `class func` / `class var` vs a bare keyword name. Scan only the
        // immediately following modifier atoms to remain linear in the length
        // of a modifier run.
        if (token === SwiftTokenTypes.CLASS_KEYWORD) {
            // Trace for `class override var x`: lookAhead(1) is `override`, a modifier, so the
            // scan moves on; lookAhead(2) is `var`, so the result is true. For `class Foo`, the
            // identifier gives false, and `class` is left as a declaration keyword.
            var index = 1
            while (true) {
                val next = builder.lookAhead(index) ?: return false
                if (next !in MODIFIER_KEYWORDS) {
                    return next === SwiftTokenTypes.FUNC_KEYWORD ||
                            next === SwiftTokenTypes.VAR_KEYWORD ||
                            next === SwiftTokenTypes.LET_KEYWORD ||
                            next === SwiftTokenTypes.SUBSCRIPT_KEYWORD
                }
                index += 1
            }
        }
        return false
    }

    /**
     * If a `(…)` detail follows the modifier, the scan steps over it. Trace for
     * `nonisolated(unsafe) var`: `(` raises the depth to 1, `unsafe` is passed, `)` brings it back
     * to 0, and lookAhead(4) is `var`. A detail longer than MAX_MODIFIER_DETAIL_LOOKAHEAD
     * positions, or end of input, gives false.
     */
    private fun isFollowedByDeclarationStart(builder: PsiBuilder): Boolean {
        var index = 1
        if (builder.lookAhead(index) === SwiftTokenTypes.LPAREN) {
            var depth = 0
            do {
                if (index > MAX_MODIFIER_DETAIL_LOOKAHEAD) return false
                val token = builder.lookAhead(index) ?: return false
                when (token) {
                    SwiftTokenTypes.LPAREN -> depth += 1
                    SwiftTokenTypes.RPAREN -> depth -= 1
                }
                index += 1
            } while (depth != 0)
        }

        val next = builder.lookAhead(index) ?: return false
        // A modifier counts only when another modifier, a declaration keyword,
        // `operator` or an attribute follows it.
        return next in MODIFIER_KEYWORDS || next in DECLARATION_KEYWORDS ||
                next === SwiftTokenTypes.OPERATOR_KEYWORD ||
                next === SwiftTokenTypes.AT
    }

    /**
     * Every keyword in DECLARATION_KEYWORDS counts as a declaration start except in two cases.
     * `class` acting as a modifier does not count, and `actor` or `macro` counts only when an
     * identifier follows it.
     */
    private fun isDeclarationInContext(builder: PsiBuilder): Boolean {
        val token = builder.tokenType ?: return false
        if (token !in DECLARATION_KEYWORDS) return false

        // This lets `class func` fall to the modifier branch in parseTopLevel, and it stops header
        // and statement loops at a modifier rather than at a nested class.
        if (token === SwiftTokenTypes.CLASS_KEYWORD && isModifierInContext(builder)) return false

        // `actor`, `macro` are only declaration keywords when followed by an identifier (the name).
        // Otherwise they are plain identifiers used as types / expression operands.
        if (token === SwiftTokenTypes.ACTOR_KEYWORD || token === SwiftTokenTypes.MACRO_KEYWORD) {
            val next = builder.lookAhead(1)
            return next === SwiftTokenTypes.IDENTIFIER
        }

        return true
    }

    /**
     * Keyword status comes from the lexer's KEYWORD_TOKENS set; it is used wherever a keyword may
     * serve as a name.
     */
    private fun isKeywordToken(type: IElementType?): Boolean =
        type != null && type in SwiftLexer.KEYWORD_TOKENS

    companion object {
        // Modifiers that are always treated as modifiers, whatever follows them.
        private val RESERVED_MODIFIER_KEYWORDS = setOf(
            SwiftTokenTypes.PUBLIC_KEYWORD,
            SwiftTokenTypes.INTERNAL_KEYWORD,
            SwiftTokenTypes.FILEPRIVATE_KEYWORD,
            SwiftTokenTypes.PRIVATE_KEYWORD,
            SwiftTokenTypes.STATIC_KEYWORD,
        )

        /**
         * Contextual modifiers. Besides starting MODIFIER nodes, this set is what both modifier
         * scans walk through: the run after `class` and the token after a modifier.
         */
        private val MODIFIER_KEYWORDS = setOf(
            SwiftTokenTypes.OPEN_KEYWORD, SwiftTokenTypes.PUBLIC_KEYWORD,
            SwiftTokenTypes.PACKAGE_KEYWORD, SwiftTokenTypes.INTERNAL_KEYWORD,
            SwiftTokenTypes.FILEPRIVATE_KEYWORD, SwiftTokenTypes.PRIVATE_KEYWORD,
            SwiftTokenTypes.STATIC_KEYWORD, SwiftTokenTypes.FINAL_KEYWORD,
            SwiftTokenTypes.OVERRIDE_KEYWORD, SwiftTokenTypes.WEAK_KEYWORD,
            SwiftTokenTypes.UNOWNED_KEYWORD, SwiftTokenTypes.LAZY_KEYWORD,
            SwiftTokenTypes.REQUIRED_KEYWORD, SwiftTokenTypes.OPTIONAL_KEYWORD,
            SwiftTokenTypes.MUTATING_KEYWORD, SwiftTokenTypes.NONMUTATING_KEYWORD,
            SwiftTokenTypes.CONVENIENCE_KEYWORD, SwiftTokenTypes.DYNAMIC_KEYWORD,
            SwiftTokenTypes.NONISOLATED_KEYWORD, SwiftTokenTypes.INDIRECT_KEYWORD,
            SwiftTokenTypes.DISTRIBUTED_KEYWORD, SwiftTokenTypes.ISOLATED_KEYWORD,
            SwiftTokenTypes.CONSUMING_KEYWORD, SwiftTokenTypes.BORROWING_KEYWORD,
            SwiftTokenTypes.SENDING_KEYWORD, SwiftTokenTypes.PREFIX_KEYWORD,
            SwiftTokenTypes.POSTFIX_KEYWORD, SwiftTokenTypes.INFIX_KEYWORD
        )
        /**
         * Bounds how many lookAhead positions a modifier's parenthesised detail may span before
         * the modifier is rejected.
         */
        private const val MAX_MODIFIER_DETAIL_LOOKAHEAD = 8
        /**
         * Bounds the speculative generic-argument scan in variable initializers before it is
         * rolled back.
         */
        private const val MAX_SPECULATIVE_GENERIC_TOKENS = 256

        /**
         * Keywords that may begin a declaration. They also end headers, conditions, where clauses
         * and initializers when isDeclarationInContext accepts them.
         */
        private val DECLARATION_KEYWORDS = setOf(
            SwiftTokenTypes.CLASS_KEYWORD, SwiftTokenTypes.STRUCT_KEYWORD,
            SwiftTokenTypes.ENUM_KEYWORD, SwiftTokenTypes.PROTOCOL_KEYWORD,
            SwiftTokenTypes.EXTENSION_KEYWORD, SwiftTokenTypes.FUNC_KEYWORD,
            SwiftTokenTypes.VAR_KEYWORD, SwiftTokenTypes.LET_KEYWORD,
            SwiftTokenTypes.TYPEALIAS_KEYWORD, SwiftTokenTypes.ASSOCIATEDTYPE_KEYWORD,
            SwiftTokenTypes.PRECEDENCEGROUP_KEYWORD, SwiftTokenTypes.INIT_KEYWORD,
            SwiftTokenTypes.DEINIT_KEYWORD, SwiftTokenTypes.SUBSCRIPT_KEYWORD,
            SwiftTokenTypes.CASE_KEYWORD, SwiftTokenTypes.MACRO_KEYWORD,
            SwiftTokenTypes.ACTOR_KEYWORD,
        )

        /**
         * Kind keywords allowed between `import` and the module path; internal rather than
         * private, so code elsewhere in the module can read it.
         */
        internal val IMPORT_KIND_KEYWORDS = setOf(
            SwiftTokenTypes.STRUCT_KEYWORD, SwiftTokenTypes.CLASS_KEYWORD,
            SwiftTokenTypes.ENUM_KEYWORD, SwiftTokenTypes.PROTOCOL_KEYWORD,
            SwiftTokenTypes.TYPEALIAS_KEYWORD, SwiftTokenTypes.FUNC_KEYWORD,
            SwiftTokenTypes.VAR_KEYWORD, SwiftTokenTypes.LET_KEYWORD,
        )

        /**
         * Keywords that may come before a type term without completing it; several also appear in
         * MODIFIER_KEYWORDS.
         */
        private val PREFIX_TYPE_KEYWORDS = setOf(
            SwiftTokenTypes.INOUT_KEYWORD, SwiftTokenTypes.EXISTENTIAL_ANY_KEYWORD,
            SwiftTokenTypes.SOME_KEYWORD, SwiftTokenTypes.EACH_KEYWORD,
            SwiftTokenTypes.REPEAT_KEYWORD, SwiftTokenTypes.ISOLATED_KEYWORD,
            SwiftTokenTypes.CONSUMING_KEYWORD, SwiftTokenTypes.BORROWING_KEYWORD,
            SwiftTokenTypes.SENDING_KEYWORD, SwiftTokenTypes.NONISOLATED_KEYWORD,
        )

        /**
         * Tokens that complete a type term on their own. OPTIONAL_KEYWORD is also a modifier
         * keyword, so the same token is read differently in type and declaration positions.
         */
        private val PRIMARY_TYPE_TOKENS = setOf(
            SwiftTokenTypes.IDENTIFIER, SwiftTokenTypes.ANY_KEYWORD,
            SwiftTokenTypes.SELF_TYPE_KEYWORD, SwiftTokenTypes.OPTIONAL_KEYWORD,
        )

        /**
         * Effect keywords, accepted after callable parameter lists and inside function types, each
         * with an optional parenthesised detail.
         */
        private val EFFECT_KEYWORDS = setOf(
            SwiftTokenTypes.ASYNC_KEYWORD, SwiftTokenTypes.REASYNC_KEYWORD,
            SwiftTokenTypes.THROWS_KEYWORD, SwiftTokenTypes.RETHROWS_KEYWORD,
        )

        /**
         * Statements skipped by skipControlFlowStatement. `repeat` is handled separately, and `do`
         * is not listed, so its block is skipped as a bare brace block.
         */
        private val CONTROL_FLOW_STATEMENT_KEYWORDS = setOf(
            SwiftTokenTypes.IF_KEYWORD, SwiftTokenTypes.ELSE_KEYWORD,
            SwiftTokenTypes.GUARD_KEYWORD, SwiftTokenTypes.WHILE_KEYWORD,
            SwiftTokenTypes.FOR_KEYWORD, SwiftTokenTypes.SWITCH_KEYWORD,
            SwiftTokenTypes.CATCH_KEYWORD,
        )

        /**
         * Binding keywords that may appear in a control-flow condition list without ending the
         * condition.
         */
        private val HEADER_BINDING_KEYWORDS = setOf(
            SwiftTokenTypes.LET_KEYWORD, SwiftTokenTypes.VAR_KEYWORD,
            SwiftTokenTypes.CASE_KEYWORD,
        )

        /**
         * Keywords that always end a variable declaration. `if` and `switch` are checked
         * separately, because directly after `=` they are part of the initializer.
         */
        private val STATEMENT_START_KEYWORDS = setOf(
            SwiftTokenTypes.GUARD_KEYWORD, SwiftTokenTypes.WHILE_KEYWORD,
            SwiftTokenTypes.FOR_KEYWORD, SwiftTokenTypes.REPEAT_KEYWORD,
            SwiftTokenTypes.DO_KEYWORD, SwiftTokenTypes.DEFER_KEYWORD,
            SwiftTokenTypes.RETURN_KEYWORD, SwiftTokenTypes.THROW_KEYWORD,
            SwiftTokenTypes.BREAK_KEYWORD, SwiftTokenTypes.CONTINUE_KEYWORD,
            SwiftTokenTypes.FALLTHROUGH_KEYWORD,
        )
    }
}
