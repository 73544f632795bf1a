/*
 * Collects Swift keyword spellings as compile-time string constants, plus two placeholder names,
 * so other code can compare token text against one shared spelling for each word. The constants
 * are grouped by role: declaration introducers, statements, modifiers, further contextual words,
 * and literal or self references. All comparisons against them are exact string matches, so case
 * matters.
 */
package com.android.studio.ios.swift

object SwiftConstants {
  const val INIT_KEYWORD = "init"
  const val CASE_KEYWORD = "case"

  /**
   * Each of these words starts a Swift declaration of the matching kind.
   */
  const val CLASS_KEYWORD = "class"
  const val STRUCT_KEYWORD = "struct"
  const val ENUM_KEYWORD = "enum"
  const val PROTOCOL_KEYWORD = "protocol"
  const val FUNC_KEYWORD = "func"
  const val EXTENSION_KEYWORD = "extension"
  const val LET_KEYWORD = "let"
  const val VAR_KEYWORD = "var"
  const val TYPEALIAS_KEYWORD = "typealias"

  /**
   * Statement words for branching, looping, error handling, returning and imports.
   */
  const val IF_KEYWORD = "if"
  const val ELSE_KEYWORD = "else"
  const val GUARD_KEYWORD = "guard"
  const val FOR_KEYWORD = "for"
  const val WHILE_KEYWORD = "while"
  const val SWITCH_KEYWORD = "switch"
  const val DEFAULT_KEYWORD = "default"
  const val DO_KEYWORD = "do"
  const val CATCH_KEYWORD = "catch"
  const val THROW_KEYWORD = "throw"
  const val RETURN_KEYWORD = "return"
  const val IMPORT_KEYWORD = "import"

  const val DEINIT_KEYWORD = "deinit"
  const val SUBSCRIPT_KEYWORD = "subscript"
  const val IN_KEYWORD = "in"
  const val REPEAT_KEYWORD = "repeat"
  const val BREAK_KEYWORD = "break"
  const val CONTINUE_KEYWORD = "continue"
  const val FALLTHROUGH_KEYWORD = "fallthrough"
  const val TRY_KEYWORD = "try"
  const val THROWS_KEYWORD = "throws"
  const val RETHROWS_KEYWORD = "rethrows"
  const val INOUT_KEYWORD = "inout"
  const val WHERE_KEYWORD = "where"
  const val IS_KEYWORD = "is"
  const val AS_KEYWORD = "as"
  const val ASSOCIATEDTYPE_KEYWORD = "associatedtype"
  const val PRECEDENCEGROUP_KEYWORD = "precedencegroup"
  const val MACRO_KEYWORD = "macro"
  const val ACTOR_KEYWORD = "actor"

  /**
   * Access levels and declaration modifiers, which in Swift come before the word that introduces
   * the declaration.
   */
  const val OPEN_KEYWORD = "open"
  const val PUBLIC_KEYWORD = "public"
  const val INTERNAL_KEYWORD = "internal"
  const val FILEPRIVATE_KEYWORD = "fileprivate"
  const val PRIVATE_KEYWORD = "private"
  const val STATIC_KEYWORD = "static"
  const val FINAL_KEYWORD = "final"
  const val OVERRIDE_KEYWORD = "override"
  const val WEAK_KEYWORD = "weak"
  const val UNOWNED_KEYWORD = "unowned"
  const val LAZY_KEYWORD = "lazy"
  const val REQUIRED_KEYWORD = "required"
  const val OPTIONAL_KEYWORD = "optional"
  const val MUTATING_KEYWORD = "mutating"
  const val NONMUTATING_KEYWORD = "nonmutating"
  const val CONVENIENCE_KEYWORD = "convenience"
  const val DYNAMIC_KEYWORD = "dynamic"
  const val NONISOLATED_KEYWORD = "nonisolated"
  const val PACKAGE_KEYWORD = "package"

  const val ASYNC_KEYWORD = "async"
  const val REASYNC_KEYWORD = "reasync"
  const val AWAIT_KEYWORD = "await"
  const val SOME_KEYWORD = "some"
  /**
   * Lowercase any marks an existential type and is a different word from ANY_KEYWORD, the
   * capitalized Any type, so the two must not be merged.
   */
  const val EXISTENTIAL_ANY_KEYWORD = "any"
  const val EACH_KEYWORD = "each"
  const val INDIRECT_KEYWORD = "indirect"
  const val DISTRIBUTED_KEYWORD = "distributed"
  const val ISOLATED_KEYWORD = "isolated"
  const val CONSUMING_KEYWORD = "consuming"
  const val BORROWING_KEYWORD = "borrowing"
  const val SENDING_KEYWORD = "sending"
  const val DISCARD_KEYWORD = "discard"
  const val PREFIX_KEYWORD = "prefix"
  const val POSTFIX_KEYWORD = "postfix"
  const val INFIX_KEYWORD = "infix"
  const val OPERATOR_KEYWORD = "operator"
  const val DEFER_KEYWORD = "defer"

  const val SUPER_KEYWORD = "super"
  const val TRUE_KEYWORD = "true"
  const val FALSE_KEYWORD = "false"
  const val NIL_KEYWORD = "nil"
  const val ANY_KEYWORD = "Any"
  const val SELF_KEYWORD = "self"
  /**
   * Capitalized Self names the enclosing type, while lowercase self above names the current
   * instance.
   */
  const val SELF_TYPE_KEYWORD = "Self"

  /**
   * Angle brackets cannot appear in a Swift identifier, so these placeholders can never equal a
   * real declaration name.
   */
  const val UNNAMED = "<unnamed>"
  const val UNNAMED_CASE = "<unnamed case>"
}
