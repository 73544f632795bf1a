package com.android.studio.ios.swift.structure

import com.android.studio.ios.swift.psi.SwiftFile
import com.android.studio.ios.swift.psi.SwiftTokenTypes
import com.intellij.icons.AllIcons
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.lang.ASTNode
import com.intellij.navigation.ItemPresentation
import com.intellij.pom.Navigatable
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType
import javax.swing.Icon

class SwiftStructureViewElement(
  private val node: ASTNode
) : StructureViewTreeElement, ItemPresentation {

  /**
   * Falls back to the raw AST node when no PSI element is attached, so the tree value is never
   * null.
   */
  override fun getValue(): Any = node.psi ?: node

  override fun getPresentation(): ItemPresentation = this

  override fun getChildren(): Array<TreeElement> {
    val children = mutableListOf<TreeElement>()
    // Traverse AST tree but stop at declaration nodes to avoid nested declarations
    val traverser = SyntaxTraverser.astTraverser(node)
      .expand { it == node || it.elementType !in DECL_TYPES }
    traverser.filter {
      // The traverser yields the root first, so it is excluded here to stop an element from
      // listing itself.
      it != node &&
      it.elementType in DECL_TYPES &&
      !isWildcardBinding(it)
    }.forEach { decl ->
      children.add(SwiftStructureViewElement(decl))
    }
    return children.toTypedArray()
  }

  override fun navigate(requestFocus: Boolean) {
    (node.psi as? Navigatable)?.navigate(requestFocus)
  }

  /**
   * A node without a navigatable PSI element cannot be navigated, so the element reports false
   * rather than failing.
   */
  override fun canNavigate(): Boolean = (node.psi as? Navigatable)?.canNavigate() ?: false

  override fun canNavigateToSource(): Boolean = (node.psi as? Navigatable)?.canNavigateToSource() ?: false

  override fun getPresentableText(): String? {
    val elementType = node.elementType
    if (elementType == SwiftTokenTypes.FILE) {
      val file = node.psi as? SwiftFile
      return file?.name
    }
    // Show full enum case element text with associated values
    if (elementType == SwiftTokenTypes.SWIFT_ENUM_CASE_ELEMENT) {
      // Associated values are kept and backticks are stripped everywhere, not just around the
      // name.
      return normalizeWhitespace(node.text).replace("`", "")
    }
    // Deinit is shown by its keyword
    if (elementType == SwiftTokenTypes.SWIFT_DEINIT_DECL) {
      return "deinit"
    }
    if (elementType in DECL_TYPES) {
      // Variable with explicit type annotation: show "name: type"
      if (elementType == SwiftTokenTypes.SWIFT_VARIABLE_DECLARATION) {
        val name = extractVariableName(node) ?: "<unnamed>"
        val typeAnnotation = SyntaxTraverser.astTraverser(node)
          .expand { it == node }
          .filter { it.elementType == SwiftTokenTypes.TYPE_ANNOTATION }
          .firstOrNull()
        // Strip a trailing '=' and whitespace from the annotation text
        val typeText = typeAnnotation?.let { normalizeWhitespace(it.text).removeSuffix("=").trimEnd() } ?: ""
        return if (typeText.isNotEmpty()) "$name: $typeText" else name
      }
      if (elementType == SwiftTokenTypes.SWIFT_EXTENSION_DECL) {
        return extractExtensionName(node) ?: "<unnamed>"
      }
      val name = when (elementType) {
        SwiftTokenTypes.SWIFT_INIT_DECL -> "init"
        SwiftTokenTypes.SWIFT_SUBSCRIPT_DECL -> "subscript"
        // Extract operator token for custom operator names
        SwiftTokenTypes.SWIFT_FUNC_DECL,
        SwiftTokenTypes.SWIFT_MACRO_DECL -> extractCallableName(node) ?: "<unnamed>"
        // First identifier after the declaration keyword
        else -> extractHeaderIdentifier(node) ?: "<unnamed>"
      }
      // For callables, append parameter types
      if (elementType == SwiftTokenTypes.SWIFT_FUNC_DECL ||
          elementType == SwiftTokenTypes.SWIFT_INIT_DECL ||
          elementType == SwiftTokenTypes.SWIFT_SUBSCRIPT_DECL ||
          elementType == SwiftTokenTypes.SWIFT_MACRO_DECL) {
        val paramClause = SyntaxTraverser.astTraverser(node)
          .expand { it == node }
          .filter { it.elementType == SwiftTokenTypes.PARAMETER_LIST }
          .firstOrNull()
        val params = paramClause?.let { pc ->
          SyntaxTraverser.astTraverser(pc)
            .expand { it == pc }
            .filter { it.elementType == SwiftTokenTypes.PARAMETER }
            .joinToString(", ") { param ->
              val type = SyntaxTraverser.astTraverser(param)
                .filter { it.elementType == SwiftTokenTypes.TYPE_ANNOTATION }
                .firstOrNull()
              type?.let { normalizeWhitespace(it.text) } ?: ""
            }
        } ?: ""
        // Show return type after params if present
        val funcSig = "$name($params)"
        // Initializers have no return type
        if (elementType != SwiftTokenTypes.SWIFT_INIT_DECL) {
          val returnAnnotation = SyntaxTraverser.astTraverser(node)
            .expand { it == node || it.elementType == SwiftTokenTypes.RETURN_TYPE }
            .filter { it.elementType == SwiftTokenTypes.TYPE_ANNOTATION &&
              it.treeParent?.elementType == SwiftTokenTypes.RETURN_TYPE }
            .firstOrNull()
          val returnType = returnAnnotation?.let { normalizeWhitespace(it.text) } ?: ""
          if (returnType.isNotEmpty()) {
            return "$funcSig: $returnType"
          }
        }
        return funcSig
      }
      return name
    }
    // Non-declaration nodes other than the file get no label.
    return null
  }

  /** Extract variable name from first meaningful token after var/let keywords.
   *  For destructuring patterns like `(a, b)` or `(key, value)`, returns the full tuple pattern. */
  private fun extractVariableName(declNode: ASTNode): String? {
    var child = declNode.firstChildNode
    while (child != null) {
      when (child.elementType) {
        // A colon, type annotation, '=', brace or bracket ends the pattern part, so reaching one
        // before any name gives null.
        SwiftTokenTypes.COLON, SwiftTokenTypes.TYPE_ANNOTATION,
        SwiftTokenTypes.EQUALS, SwiftTokenTypes.LBRACE, SwiftTokenTypes.LBRACKET -> break
        // Tuple destructuring: return full pattern until matching RPAREN (handles nesting)
        SwiftTokenTypes.LPAREN -> {
          val sb = StringBuilder()
          var depth = 0
          // Starts at the LPAREN so the depth counter goes to 1 at once. Text, including
          // whitespace, is appended until the depth returns to 0. For "(a, (b, c))" the walk stops
          // at the final ")" and yields "(a, (b, c))". With no matching ")" it runs to the last
          // sibling.
          var cur: ASTNode? = child
          while (cur != null) {
            if (cur.elementType == SwiftTokenTypes.LPAREN) depth++
            else if (cur.elementType == SwiftTokenTypes.RPAREN) depth--
            if (cur.elementType != SwiftTokenTypes.COMMENT) sb.append(cur.text)
            // This check comes after appending so the closing paren is part of the result.
            if (depth == 0) break
            cur = cur.treeNext
          }
          return normalizeWhitespace(sb.toString()).replace("`", "")
        }
        TokenType.WHITE_SPACE, SwiftTokenTypes.COMMENT,
        SwiftTokenTypes.VAR_KEYWORD, SwiftTokenTypes.LET_KEYWORD,
        SwiftTokenTypes.RPAREN -> { child = child.treeNext; continue }
        else -> {
          // The first token that is not trivia, a keyword or punctuation is taken as the name.
          // Surrounding backticks are dropped, so "`default`" shows as "default".
          return child.text.trim().removeSurrounding("`")
        }
      }
    }
    return null
  }

  /** Extract callable name, collecting multi-token operators (e.g., >>, !=, <->). */
  private fun extractCallableName(declNode: ASTNode): String? {
    var child = declNode.firstChildNode
    while (child != null) {
      when (child.elementType) {
        SwiftTokenTypes.PARAMETER_LIST, SwiftTokenTypes.RETURN_TYPE,
        SwiftTokenTypes.LBRACE, SwiftTokenTypes.LPAREN -> break
        TokenType.WHITE_SPACE, SwiftTokenTypes.COMMENT,
        SwiftTokenTypes.FUNC_KEYWORD, SwiftTokenTypes.MACRO_KEYWORD -> { child = child.treeNext; continue }
        else -> {
          val tokenType = child.elementType
          // Custom operators may be lexed as several tokens; collect consecutive
          // operator-name tokens, stopping at a standalone "<" OPERATOR (generic clause start).
          if (tokenType in SwiftTokenTypes.OPERATOR_NAME_TOKENS) {
            val sb = StringBuilder(child.text.trim())
            var next = child.treeNext
            // Operator names can be lexed as several adjacent tokens, so they are joined until a
            // non-operator token appears. A lone "<" OPERATOR is excluded because it opens a
            // generic clause, as in "func <-><T>", which should give "<->" and not "<-><".
            while (next != null && next.elementType in SwiftTokenTypes.OPERATOR_NAME_TOKENS &&
                  (next.elementType != SwiftTokenTypes.OPERATOR || next.text != "<")) {
              sb.append(next.text.trim())
              next = next.treeNext
            }
            return sb.toString()
          }
          return child.text.trim().removeSurrounding("`")
        }
      }
    }
    return null
  }

  /** Extract the extended type name, concatenating tokens up to the first
   *  colon, `where`, brace or generic clause. */
  private fun extractExtensionName(declNode: ASTNode): String? {
    val sb = StringBuilder()
    var child = declNode.firstChildNode
    while (child != null) {
      when (child.elementType) {
        SwiftTokenTypes.COLON, SwiftTokenTypes.WHERE_KEYWORD,
        SwiftTokenTypes.LBRACE -> break
        // Stop at standalone < (= generic clause start, not operator)
        SwiftTokenTypes.OPERATOR -> if (child.text == "<") break
          else sb.append(child.text.trim().removeSurrounding("`"))
        TokenType.WHITE_SPACE, SwiftTokenTypes.COMMENT,
        SwiftTokenTypes.EXTENSION_KEYWORD -> { child = child.treeNext; continue }
        else -> {
          sb.append(child.text.trim().removeSurrounding("`"))
        }
      }
      child = child.treeNext
    }
    // An extension with no name tokens gives null, and the caller shows "<unnamed>".
    return sb.toString().ifEmpty { null }
  }

  /** Extract the declaration's identifier, skipping a leading declaration keyword.
   *  E.g. "class Foo<T>: Bar" → "Foo", "struct Baz" → "Baz". */
  private fun extractHeaderIdentifier(declNode: ASTNode): String? {
    var child = declNode.firstChildNode
    var skippedKeyword = false
    while (child != null) {
      when (child.elementType) {
        SwiftTokenTypes.COLON, SwiftTokenTypes.EQUALS,
        SwiftTokenTypes.WHERE_KEYWORD, SwiftTokenTypes.LBRACE,
        SwiftTokenTypes.LPAREN -> break
        // Stop at standalone < (= generic clause start, not comparison operator)
        SwiftTokenTypes.OPERATOR -> if (child.text == "<") break
          else return child.text.trim().removeSurrounding("`")
        TokenType.WHITE_SPACE, SwiftTokenTypes.COMMENT -> { child = child.treeNext; continue }
        else -> {
          // Skip the leading declaration keyword (e.g. "typealias" in TYPEALIAS_DECL)
          // so the actual type name is returned, not the keyword prefix.
          // Only skip if the first non-trivia token is a keyword, not the declaration name.
          if (!skippedKeyword && child.elementType in LEADING_DECL_KEYWORDS) {
            skippedKeyword = true
            child = child.treeNext
            continue
          }
          return child.text.trim().removeSurrounding("`")
        }
      }
      child = child.treeNext
    }
    return null
  }

  /** Trim and collapse whitespace runs into single spaces for single-line labels. */
  private fun normalizeWhitespace(text: String): String = text.trim().replace(WHITESPACE_REGEX, " ")

  override fun getIcon(open: Boolean): Icon? = when (node.elementType) {
    // CALL_EXPRESSION is in DECL_TYPES, so calls show as tree children with the Function icon.
    // Their label comes from the header-identifier fallback.
    SwiftTokenTypes.FILE -> AllIcons.FileTypes.Text
    // Class, struct, actor, precedence group share the Class icon
    SwiftTokenTypes.SWIFT_CLASS_DECL,
    SwiftTokenTypes.SWIFT_STRUCT_DECL,
    SwiftTokenTypes.SWIFT_ACTOR_DECL,
    SwiftTokenTypes.SWIFT_PRECEDENCEGROUP_DECL -> AllIcons.Nodes.Class
    // Enum and enum case share the Enum icon
    SwiftTokenTypes.SWIFT_ENUM_DECL,
    SwiftTokenTypes.SWIFT_ENUM_CASE_ELEMENT -> AllIcons.Nodes.Enum
    SwiftTokenTypes.SWIFT_PROTOCOL_DECL -> AllIcons.Nodes.Interface
    // Functions, init, deinit, subscript, function calls, and macros share the Function icon
    SwiftTokenTypes.SWIFT_FUNC_DECL,
    SwiftTokenTypes.SWIFT_INIT_DECL,
    SwiftTokenTypes.SWIFT_DEINIT_DECL,
    SwiftTokenTypes.SWIFT_SUBSCRIPT_DECL,
    SwiftTokenTypes.CALL_EXPRESSION,
    SwiftTokenTypes.SWIFT_MACRO_DECL -> AllIcons.Nodes.Function
    SwiftTokenTypes.SWIFT_EXTENSION_DECL -> AllIcons.Nodes.Annotationtype
    SwiftTokenTypes.SWIFT_VARIABLE_DECLARATION -> AllIcons.Nodes.Property
    // Type aliases and associated types share the Type icon
    SwiftTokenTypes.SWIFT_TYPEALIAS_DECL,
    SwiftTokenTypes.SWIFT_ASSOCIATEDTYPE_DECL -> AllIcons.Nodes.Type
    else -> null
  }

  /**
   * No location string is shown beside any label.
   */
  override fun getLocationString(): String? = null

  companion object {
    private val WHITESPACE_REGEX = Regex("\\s+")

    /** Keywords that lead declarations before the identifier. */
    private val LEADING_DECL_KEYWORDS: Set<IElementType> = setOf(
      SwiftTokenTypes.CLASS_KEYWORD, SwiftTokenTypes.STRUCT_KEYWORD,
      SwiftTokenTypes.ENUM_KEYWORD, SwiftTokenTypes.PROTOCOL_KEYWORD,
      SwiftTokenTypes.EXTENSION_KEYWORD, SwiftTokenTypes.ACTOR_KEYWORD,
      SwiftTokenTypes.PRECEDENCEGROUP_KEYWORD, SwiftTokenTypes.TYPEALIAS_KEYWORD,
      SwiftTokenTypes.ASSOCIATEDTYPE_KEYWORD,
    )

    /** Element types that correspond to declaration nodes. */
    val DECL_TYPES: Set<IElementType> = setOf(
      SwiftTokenTypes.SWIFT_CLASS_DECL, SwiftTokenTypes.SWIFT_STRUCT_DECL,
      SwiftTokenTypes.SWIFT_ENUM_DECL, SwiftTokenTypes.SWIFT_PROTOCOL_DECL,
      SwiftTokenTypes.SWIFT_EXTENSION_DECL, SwiftTokenTypes.SWIFT_ACTOR_DECL,
      SwiftTokenTypes.SWIFT_PRECEDENCEGROUP_DECL, SwiftTokenTypes.SWIFT_FUNC_DECL,
      SwiftTokenTypes.SWIFT_INIT_DECL, SwiftTokenTypes.SWIFT_DEINIT_DECL,
      SwiftTokenTypes.SWIFT_SUBSCRIPT_DECL, SwiftTokenTypes.SWIFT_VARIABLE_DECLARATION,
      SwiftTokenTypes.SWIFT_TYPEALIAS_DECL, SwiftTokenTypes.SWIFT_ASSOCIATEDTYPE_DECL,
      SwiftTokenTypes.CALL_EXPRESSION,
      SwiftTokenTypes.SWIFT_ENUM_CASE_ELEMENT, SwiftTokenTypes.SWIFT_MACRO_DECL,
    )

    /** Check if a variable declaration uses `_` as the binding name. */
    internal fun isWildcardBinding(declNode: ASTNode): Boolean {
      // Only variable declarations can be wildcard bindings. Every other declaration type is kept.
      if (declNode.elementType != SwiftTokenTypes.SWIFT_VARIABLE_DECLARATION) return false
      var child = declNode.firstChildNode
      while (child != null) {
        if (child.elementType != TokenType.WHITE_SPACE &&
            child.elementType != SwiftTokenTypes.COMMENT &&
            child.elementType != SwiftTokenTypes.VAR_KEYWORD &&
            child.elementType != SwiftTokenTypes.LET_KEYWORD) {
          // Only the first significant token decides. "let _ = f()" is hidden, but a tuple such as
          // "(_, b)" starts with LPAREN and is kept.
          return child.elementType == SwiftTokenTypes.IDENTIFIER && child.text == "_"
        }
        child = child.treeNext
      }
      return false
    }
  }
}
