/*
 * Declares the element types for Swift as constants of one interface: a file root type, leaf token
 * types for keywords, modifiers, punctuation, literals and comments, and composite types for tree
 * nodes such as declarations and conditional-compilation directives. Every field is implicitly
 * public static final and is created once, when the interface is initialized. Each element type is
 * bound to SwiftLanguage.INSTANCE. IElementType instances are matched by reference, so consumers
 * must use these exact constants. OPERATOR_NAME_TOKENS is the only TokenSet here, and it groups
 * the tokens that may spell an operator name.
 */
package com.android.studio.ios.swift.psi;

import com.android.studio.ios.swift.SwiftLanguage;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

/**
 * Token types for Swift language.
 */
public interface SwiftTokenTypes {
    // File element type
    IFileElementType FILE = new IFileElementType(SwiftLanguage.INSTANCE);

    // Keywords
    IElementType CLASS_KEYWORD = new IElementType("CLASS_KEYWORD", SwiftLanguage.INSTANCE);
    /**
     * Each keyword gets its own instance, so two keywords never compare equal even where they are
     * handled alike; code treating class, struct and enum the same must test each constant or
     * build a TokenSet of them.
     */
    IElementType STRUCT_KEYWORD = new IElementType("STRUCT_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType ENUM_KEYWORD = new IElementType("ENUM_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType PROTOCOL_KEYWORD = new IElementType("PROTOCOL_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType EXTENSION_KEYWORD = new IElementType("EXTENSION_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType FUNC_KEYWORD = new IElementType("FUNC_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType VAR_KEYWORD = new IElementType("VAR_KEYWORD", SwiftLanguage.INSTANCE);
    /**
     * LET_KEYWORD and VAR_KEYWORD are distinct instances, so a check that tests only one of them
     * misses the other.
     */
    IElementType LET_KEYWORD = new IElementType("LET_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType TYPEALIAS_KEYWORD = new IElementType("TYPEALIAS_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType IF_KEYWORD = new IElementType("IF_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType ELSE_KEYWORD = new IElementType("ELSE_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType GUARD_KEYWORD = new IElementType("GUARD_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType FOR_KEYWORD = new IElementType("FOR_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType WHILE_KEYWORD = new IElementType("WHILE_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType SWITCH_KEYWORD = new IElementType("SWITCH_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType CASE_KEYWORD = new IElementType("CASE_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType DEFAULT_KEYWORD = new IElementType("DEFAULT_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType DO_KEYWORD = new IElementType("DO_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType CATCH_KEYWORD = new IElementType("CATCH_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType THROW_KEYWORD = new IElementType("THROW_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType RETURN_KEYWORD = new IElementType("RETURN_KEYWORD", SwiftLanguage.INSTANCE);
    /**
     * The constructor string is only the debug name returned by toString and shown in tree dumps;
     * matching is by reference, so renaming it changes diagnostic output but not which tokens
     * compare equal.
     */
    IElementType IMPORT_KEYWORD = new IElementType("IMPORT_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType INIT_KEYWORD = new IElementType("INIT_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType DEINIT_KEYWORD = new IElementType("DEINIT_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType SUBSCRIPT_KEYWORD = new IElementType("SUBSCRIPT_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType IN_KEYWORD = new IElementType("IN_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType REPEAT_KEYWORD = new IElementType("REPEAT_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType BREAK_KEYWORD = new IElementType("BREAK_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType CONTINUE_KEYWORD = new IElementType("CONTINUE_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType FALLTHROUGH_KEYWORD = new IElementType("FALLTHROUGH_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType TRY_KEYWORD = new IElementType("TRY_KEYWORD", SwiftLanguage.INSTANCE);
    /**
     * THROWS_KEYWORD and RETHROWS_KEYWORD are separate, as are ASYNC_KEYWORD and REASYNC_KEYWORD
     * further down, so a check for either effect must list both forms.
     */
    IElementType THROWS_KEYWORD = new IElementType("THROWS_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType RETHROWS_KEYWORD = new IElementType("RETHROWS_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType INOUT_KEYWORD = new IElementType("INOUT_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType WHERE_KEYWORD = new IElementType("WHERE_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType IS_KEYWORD = new IElementType("IS_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType AS_KEYWORD = new IElementType("AS_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType ASSOCIATEDTYPE_KEYWORD = new IElementType("ASSOCIATEDTYPE_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType PRECEDENCEGROUP_KEYWORD = new IElementType("PRECEDENCEGROUP_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType MACRO_KEYWORD = new IElementType("MACRO_KEYWORD", SwiftLanguage.INSTANCE);
    /**
     * ACTOR_KEYWORD is a leaf token type and a different instance from the composite
     * SWIFT_ACTOR_DECL below; keyword types and node types never compare equal.
     */
    IElementType ACTOR_KEYWORD = new IElementType("ACTOR_KEYWORD", SwiftLanguage.INSTANCE);

    // Access modifier keywords
    IElementType OPEN_KEYWORD = new IElementType("OPEN_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType PUBLIC_KEYWORD = new IElementType("PUBLIC_KEYWORD", SwiftLanguage.INSTANCE);
    /**
     * PACKAGE_KEYWORD belongs to the six access-modifier types here; no TokenSet collects them, so
     * code that needs the whole group must name all six.
     */
    IElementType PACKAGE_KEYWORD = new IElementType("PACKAGE_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType INTERNAL_KEYWORD = new IElementType("INTERNAL_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType FILEPRIVATE_KEYWORD = new IElementType("FILEPRIVATE_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType PRIVATE_KEYWORD = new IElementType("PRIVATE_KEYWORD", SwiftLanguage.INSTANCE);

    // Other modifiers
    IElementType STATIC_KEYWORD = new IElementType("STATIC_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType FINAL_KEYWORD = new IElementType("FINAL_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType OVERRIDE_KEYWORD = new IElementType("OVERRIDE_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType WEAK_KEYWORD = new IElementType("WEAK_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType UNOWNED_KEYWORD = new IElementType("UNOWNED_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType LAZY_KEYWORD = new IElementType("LAZY_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType REQUIRED_KEYWORD = new IElementType("REQUIRED_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType OPTIONAL_KEYWORD = new IElementType("OPTIONAL_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType MUTATING_KEYWORD = new IElementType("MUTATING_KEYWORD", SwiftLanguage.INSTANCE);
    /**
     * MUTATING_KEYWORD and NONMUTATING_KEYWORD are independent types; the shared part of their
     * debug names has no effect on matching, and the same holds for ISOLATED_KEYWORD and
     * NONISOLATED_KEYWORD.
     */
    IElementType NONMUTATING_KEYWORD = new IElementType("NONMUTATING_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType CONVENIENCE_KEYWORD = new IElementType("CONVENIENCE_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType DYNAMIC_KEYWORD = new IElementType("DYNAMIC_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType NONISOLATED_KEYWORD = new IElementType("NONISOLATED_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType INDIRECT_KEYWORD = new IElementType("INDIRECT_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType DISTRIBUTED_KEYWORD = new IElementType("DISTRIBUTED_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType ISOLATED_KEYWORD = new IElementType("ISOLATED_KEYWORD", SwiftLanguage.INSTANCE);

    // Ownership-related keywords
    IElementType CONSUMING_KEYWORD = new IElementType("CONSUMING_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType BORROWING_KEYWORD = new IElementType("BORROWING_KEYWORD", SwiftLanguage.INSTANCE);
    /**
     * The ownership grouping exists only in comments, not in any TokenSet, so SENDING_KEYWORD and
     * DISCARD_KEYWORD are plain leaf types like every other keyword.
     */
    IElementType SENDING_KEYWORD = new IElementType("SENDING_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType DISCARD_KEYWORD = new IElementType("DISCARD_KEYWORD", SwiftLanguage.INSTANCE);

    // Operator type keywords
    IElementType PREFIX_KEYWORD = new IElementType("PREFIX_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType POSTFIX_KEYWORD = new IElementType("POSTFIX_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType INFIX_KEYWORD = new IElementType("INFIX_KEYWORD", SwiftLanguage.INSTANCE);

    // Operator keyword
    IElementType OPERATOR_KEYWORD = new IElementType("OPERATOR_KEYWORD", SwiftLanguage.INSTANCE);

    // Async/concurrency keywords
    IElementType ASYNC_KEYWORD = new IElementType("ASYNC_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType REASYNC_KEYWORD = new IElementType("REASYNC_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType AWAIT_KEYWORD = new IElementType("AWAIT_KEYWORD", SwiftLanguage.INSTANCE);

    // Type keywords
    IElementType SOME_KEYWORD = new IElementType("SOME_KEYWORD", SwiftLanguage.INSTANCE);
    /**
     * EXISTENTIAL_ANY_KEYWORD and ANY_KEYWORD further down are two instances with different debug
     * names, so code looking for an any keyword must pick one or test both.
     */
    IElementType EXISTENTIAL_ANY_KEYWORD = new IElementType("EXISTENTIAL_ANY_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType EACH_KEYWORD = new IElementType("EACH_KEYWORD", SwiftLanguage.INSTANCE);

    // Other keywords
    IElementType DEFER_KEYWORD = new IElementType("DEFER_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType SUPER_KEYWORD = new IElementType("SUPER_KEYWORD", SwiftLanguage.INSTANCE);
    /**
     * TRUE_KEYWORD, FALSE_KEYWORD and NIL_KEYWORD are keyword types, not literal types, so a test
     * built from STRING_LITERAL or NUMBER_LITERAL does not match them.
     */
    IElementType TRUE_KEYWORD = new IElementType("TRUE_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType FALSE_KEYWORD = new IElementType("FALSE_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType NIL_KEYWORD = new IElementType("NIL_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType ANY_KEYWORD = new IElementType("ANY_KEYWORD", SwiftLanguage.INSTANCE);
    IElementType SELF_KEYWORD = new IElementType("SELF_KEYWORD", SwiftLanguage.INSTANCE);
    /**
     * SELF_KEYWORD and SELF_TYPE_KEYWORD are kept as separate instances, so the two forms can be
     * told apart by reference alone.
     */
    IElementType SELF_TYPE_KEYWORD = new IElementType("SELF_TYPE_KEYWORD", SwiftLanguage.INSTANCE);

    // Identifiers and symbols
    IElementType IDENTIFIER = new IElementType("IDENTIFIER", SwiftLanguage.INSTANCE);
    /**
     * Each bracket pair is split into an open and a close type, and matching a pair means
     * comparing against both halves.
     */
    IElementType LBRACE = new IElementType("LBRACE", SwiftLanguage.INSTANCE);
    IElementType RBRACE = new IElementType("RBRACE", SwiftLanguage.INSTANCE);
    IElementType COLON = new IElementType("COLON", SwiftLanguage.INSTANCE);
    IElementType COMMA = new IElementType("COMMA", SwiftLanguage.INSTANCE);
    IElementType LPAREN = new IElementType("LPAREN", SwiftLanguage.INSTANCE);
    IElementType RPAREN = new IElementType("RPAREN", SwiftLanguage.INSTANCE);
    /**
     * ARROW is not in OPERATOR_NAME_TOKENS, so a membership check against that set rejects it.
     */
    IElementType ARROW = new IElementType("ARROW", SwiftLanguage.INSTANCE);
    IElementType AT = new IElementType("AT", SwiftLanguage.INSTANCE);
    /**
     * EQUALS is a member of OPERATOR_NAME_TOKENS, so that set's contains check returns true for
     * it, just as it does for OPERATOR.
     */
    IElementType EQUALS = new IElementType("EQUALS", SwiftLanguage.INSTANCE);
    IElementType LBRACKET = new IElementType("LBRACKET", SwiftLanguage.INSTANCE);
    IElementType RBRACKET = new IElementType("RBRACKET", SwiftLanguage.INSTANCE);
    IElementType SEMICOLON = new IElementType("SEMICOLON", SwiftLanguage.INSTANCE);
    IElementType DOT = new IElementType("DOT", SwiftLanguage.INSTANCE);
    /**
     * QUESTION_MARK and EXCLAMATION_MARK are the other members of OPERATOR_NAME_TOKENS; for
     * example, a QUESTION_MARK token passes that set's contains check while DOT or COLON does not.
     */
    IElementType QUESTION_MARK = new IElementType("QUESTION_MARK", SwiftLanguage.INSTANCE);
    IElementType EXCLAMATION_MARK = new IElementType("EXCLAMATION_MARK", SwiftLanguage.INSTANCE);
    /**
     * OPERATOR_NAME_TOKENS is declared after its four members because Java rejects a field
     * initializer that names a later field by its simple name.
     */
    IElementType OPERATOR = new IElementType("OPERATOR", SwiftLanguage.INSTANCE);

    // Special symbols
    IElementType POUND = new IElementType("POUND", SwiftLanguage.INSTANCE);

    // Tokens that can form an operator name
    TokenSet OPERATOR_NAME_TOKENS = TokenSet.create(
        OPERATOR,
        EQUALS,
        QUESTION_MARK,     // ? operator
        EXCLAMATION_MARK   // ! operator
    );

    // Comments and literals
    IElementType COMMENT = new IElementType("COMMENT", SwiftLanguage.INSTANCE);
    /**
     * STRING_LITERAL and MULTILINE_STRING_LITERAL are separate types, so a check for any string
     * literal must test both.
     */
    IElementType STRING_LITERAL = new IElementType("STRING_LITERAL", SwiftLanguage.INSTANCE);
    IElementType MULTILINE_STRING_LITERAL = new IElementType("MULTILINE_STRING_LITERAL", SwiftLanguage.INSTANCE);
    IElementType NUMBER_LITERAL = new IElementType("NUMBER_LITERAL", SwiftLanguage.INSTANCE);

    // Generic token
    IElementType OTHER = new IElementType("OTHER", SwiftLanguage.INSTANCE);

    // Composite element types
    IElementType DECLARATION = new IElementType("DECLARATION", SwiftLanguage.INSTANCE);
    /**
     * From here on the types name composite tree nodes rather than leaf tokens; these are generic
     * kinds, while the SWIFT_ prefixed types below name specific declarations.
     */
    IElementType TYPE_ANNOTATION = new IElementType("TYPE_ANNOTATION", SwiftLanguage.INSTANCE);
    IElementType ATTRIBUTE = new IElementType("ATTRIBUTE", SwiftLanguage.INSTANCE);
    IElementType MODIFIER = new IElementType("MODIFIER", SwiftLanguage.INSTANCE);
    IElementType PARAMETER_LIST = new IElementType("PARAMETER_LIST", SwiftLanguage.INSTANCE);
    IElementType PARAMETER = new IElementType("PARAMETER", SwiftLanguage.INSTANCE);
    IElementType RETURN_TYPE = new IElementType("RETURN_TYPE", SwiftLanguage.INSTANCE);
    /**
     * CALL_EXPRESSION and SWIFT_CALL_EXPR are distinct node types, as are CASE_ELEMENT and
     * SWIFT_ENUM_CASE_ELEMENT, and a node of one never matches a check for the other.
     */
    IElementType CALL_EXPRESSION = new IElementType("CALL_EXPRESSION", SwiftLanguage.INSTANCE);
    IElementType CASE_ELEMENT = new IElementType("CASE_ELEMENT", SwiftLanguage.INSTANCE);

    // Swift composite element types
    IElementType SWIFT_CLASS_DECL = new IElementType("SWIFT_CLASS_DECL", SwiftLanguage.INSTANCE);
    IElementType SWIFT_STRUCT_DECL = new IElementType("SWIFT_STRUCT_DECL", SwiftLanguage.INSTANCE);
    IElementType SWIFT_ENUM_DECL = new IElementType("SWIFT_ENUM_DECL", SwiftLanguage.INSTANCE);
    IElementType SWIFT_PROTOCOL_DECL = new IElementType("SWIFT_PROTOCOL_DECL", SwiftLanguage.INSTANCE);
    IElementType SWIFT_EXTENSION_DECL = new IElementType("SWIFT_EXTENSION_DECL", SwiftLanguage.INSTANCE);
    IElementType SWIFT_FUNC_DECL = new IElementType("SWIFT_FUNC_DECL", SwiftLanguage.INSTANCE);
    IElementType SWIFT_INIT_DECL = new IElementType("SWIFT_INIT_DECL", SwiftLanguage.INSTANCE);
    /**
     * One composite type, SWIFT_VARIABLE_DECLARATION, serves declarations of both kinds; there is
     * no separate node type per keyword.
     */
    IElementType SWIFT_VARIABLE_DECLARATION = new IElementType("SWIFT_VARIABLE_DECLARATION", SwiftLanguage.INSTANCE);
    IElementType SWIFT_CALL_EXPR = new IElementType("SWIFT_CALL_EXPR", SwiftLanguage.INSTANCE);
    IElementType SWIFT_ENUM_CASE_ELEMENT = new IElementType("SWIFT_ENUM_CASE_ELEMENT", SwiftLanguage.INSTANCE);

    // Further Swift declaration element types
    IElementType SWIFT_MACRO_DECL = new IElementType("SWIFT_MACRO_DECL",
            com.android.studio.ios.swift.SwiftLanguage.INSTANCE);
    /**
     * The fully qualified class named here is the same SwiftLanguage as the import, so these types
     * share the language of all the others.
     */
    IElementType SWIFT_ACTOR_DECL = new IElementType("SWIFT_ACTOR_DECL",
            com.android.studio.ios.swift.SwiftLanguage.INSTANCE);
    IElementType SWIFT_DEINIT_DECL = new IElementType("SWIFT_DEINIT_DECL",
            com.android.studio.ios.swift.SwiftLanguage.INSTANCE);
    IElementType SWIFT_SUBSCRIPT_DECL = new IElementType("SWIFT_SUBSCRIPT_DECL",
            com.android.studio.ios.swift.SwiftLanguage.INSTANCE);
    IElementType SWIFT_TYPEALIAS_DECL = new IElementType("SWIFT_TYPEALIAS_DECL",
            com.android.studio.ios.swift.SwiftLanguage.INSTANCE);
    IElementType SWIFT_ASSOCIATEDTYPE_DECL = new IElementType("SWIFT_ASSOCIATEDTYPE_DECL",
            com.android.studio.ios.swift.SwiftLanguage.INSTANCE);
    IElementType SWIFT_PRECEDENCEGROUP_DECL = new IElementType("SWIFT_PRECEDENCEGROUP_DECL",
            com.android.studio.ios.swift.SwiftLanguage.INSTANCE);

    // Conditional compilation
    IElementType POUND_IF = new IElementType("POUND_IF",
                                       com.android.studio.ios.swift.SwiftLanguage.INSTANCE);
    /**
     * The directive types are separate from POUND and from IF_KEYWORD and ELSE_KEYWORD, so a test
     * for a directive must use these four.
     */
    IElementType POUND_ELSE = new IElementType("POUND_ELSE",
                                         com.android.studio.ios.swift.SwiftLanguage.INSTANCE);
    IElementType POUND_ELSEIF = new IElementType("POUND_ELSEIF",
                                           com.android.studio.ios.swift.SwiftLanguage.INSTANCE);
    /**
     * Each IElementType is registered with the platform when constructed, so creating another with
     * the same debug name yields a new type that matches none of these constants.
     */
    IElementType POUND_ENDIF = new IElementType("POUND_ENDIF",
                                          com.android.studio.ios.swift.SwiftLanguage.INSTANCE);
}
