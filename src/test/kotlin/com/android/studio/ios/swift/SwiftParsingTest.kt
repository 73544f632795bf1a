/*
 * Checks that Swift source parses through the registered file type into the expected top-level
 * declarations. It also checks that the outline names declarations as they are written, without
 * making extra ones from modifiers, directives or statements. The lexer tests check that literals,
 * nested comments and numbers each stay a single token. Declaration checks go through
 * SwiftFixture.outline, so each expectation is a short string of names and children.
 */
package com.android.studio.ios.swift

import com.android.studio.ios.swift.SwiftFixture.SAMPLE
import com.android.studio.ios.swift.SwiftFixture.outline
import com.android.studio.ios.swift.psi.SwiftFile
import com.android.studio.ios.swift.psi.SwiftLexer
import com.android.studio.ios.swift.psi.SwiftPsiElement
import com.android.studio.ios.swift.psi.SwiftTokenTypes
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.TokenType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame

class SwiftParsingTest {
  @Test
  fun `a swift file of the project parses through the registered file type and parser definition`() {
    val file = SwiftFixture.psiFile(SAMPLE)
    assertIs<SwiftFile>(file)
    // The file type comes from the .swift name that the fixture gives every file.
    assertSame(SwiftFileType, file.virtualFile.fileType)
    // The PSI text must equal the source exactly, so lexing and parsing neither lose nor add a
    // character.
    assertEquals(SAMPLE, file.text)
    // Keeps the file's direct children that are Swift PSI elements, in order; the import and the
    // comments are not among them.
    val declarations = file.node.getChildren(null).filter { it.psi is SwiftPsiElement }.map { it.elementType }
    assertEquals(
      listOf(SwiftTokenTypes.SWIFT_PROTOCOL_DECL, SwiftTokenTypes.SWIFT_ENUM_DECL, SwiftTokenTypes.SWIFT_STRUCT_DECL,
        SwiftTokenTypes.SWIFT_CLASS_DECL, SwiftTokenTypes.SWIFT_EXTENSION_DECL),
      declarations,
    )
    // Leaves are nodes without children, that is, the tokens.
    val leaves = SyntaxTraverser.astTraverser(file.node).filter { it.firstChildNode == null }
    // The title's triple-quoted string, with its inner quotes, must be exactly one token.
    assertEquals(1, leaves.count { it.elementType == SwiftTokenTypes.MULTILINE_STRING_LITERAL && "Canvas \"one\"" in it.text })
  }

  @Test
  fun `modifiers, directives and statements neither split nor invent declarations`() {
    // class before func or var is a modifier there, not a nested class.
    assertEquals("A{f(),v: Int}", outline("class A {\n  class func f() {}\n  class var v: Int { 1 }\n}"))
    // class in an inheritance list is a constraint, not a declaration.
    assertEquals("P{f()}", outline("protocol P: class, Q {\n  func f()\n}"))
    // The declarations in both branches of the #if are kept.
    assertEquals("a(),b()", outline("#if os(iOS)\nfunc a() {}\n#else\nfunc b() {}\n#endif"))
    // A stray "}" and control statements are passed over, and parsing still reaches f.
    assertEquals("f()", outline("}\nif let a = b { a() }\nrepeat { x() } while y\nfunc f() {}"))
    // actor starts a declaration only when a type name follows it; as a bound name it is a plain
    // variable.
    assertEquals("Bank,actor", outline("actor Bank {}\nlet actor = 1"))
  }

  @Test
  fun `bindings, generic values, operators and enum cases are named as declared`() {
    // Each binding in one let is its own entry, with its type annotation shown when one is given.
    assertEquals("a,b: Int", outline("let a = 1, b: Int = 2"))
    // Foo<Int>(1) is a generic call and "a < b" is a comparison; neither one hides the function
    // after them.
    assertEquals("x,y,g()", outline("let x = Foo<Int>(1)\nlet y = a < b\nfunc g() {}"))
    // An operator function is named by its symbol, followed by its parameter types and result
    // type.
    assertEquals("V{+(V, V): V}", outline("struct V {\n  static func +(a: V, b: V) -> V { a }\n}"))
    // Associated values show as a type list, raw values are dropped, and the backticks around
    // default are removed.
    assertEquals("E{a(Int),b,default}", outline("enum E {\n  case a(Int), b = -2\n  case `default`\n}"))
    // An extension is named by the extended type alone, without its conformances or where clause.
    assertEquals("Array", outline("extension Array: P where Element == Int {}"))
  }

  @Test
  fun `the lexer keeps literals, nested comments and numbers whole`() {
    fun tokens(text: String): List<String> {
      val lexer = SwiftLexer()
      lexer.start(text)
      return buildList {
        while (lexer.tokenType != null) {
          if (lexer.tokenType != TokenType.WHITE_SPACE) add("${lexer.tokenType}:${lexer.tokenText}")
          lexer.advance()
        }
      }
    }
    // A raw string ends only at a quote followed by the same number of # signs, so the quotes
    // inside it stay part of it.
    assertEquals(listOf("STRING_LITERAL:#\"a \"b\"\"#"), tokens("#\"a \"b\"\"#"))
    // A quote inside an interpolation does not end the outer string.
    assertEquals(listOf("STRING_LITERAL:\"x \\(f(\")\"))\""), tokens("\"x \\(f(\")\"))\""))
    // Two quotes in a row inside a triple-quoted string do not end it.
    assertEquals(listOf("MULTILINE_STRING_LITERAL:\"\"\"\na \"\"b\n\"\"\""), tokens("\"\"\"\na \"\"b\n\"\"\""))
    assertEquals(listOf("COMMENT:/* a /* b */ c */"), tokens("/* a /* b */ c */"))
    // An unfinished literal ends at the line break, even after a backslash.
    assertEquals(listOf("STRING_LITERAL:\"a\\", "IDENTIFIER:b"), tokens("\"a\\\nb"))
    // 0x1.8p3 is one hex float. In 0xFF.description the dot starts a member access, because no
    // exponent follows. 1e has no exponent digits, so it becomes the number 1 and the name e.
    assertEquals(
      listOf("NUMBER_LITERAL:0x1.8p3", "NUMBER_LITERAL:0xFF", "DOT:.", "IDENTIFIER:description", "NUMBER_LITERAL:1", "IDENTIFIER:e"),
      tokens("0x1.8p3 0xFF.description 1e"),
    )
    // After "=", a slash starts a regex literal, while between two names it is division.
    assertEquals(listOf("EQUALS:=", "STRING_LITERAL:/a+b/", "IDENTIFIER:a", "OPERATOR:/", "IDENTIFIER:b"), tokens("= /a+b/ a / b"))
    // #if is a token of its own, while #Preview splits into POUND and a name.
    assertEquals(listOf("POUND_IF:#if", "POUND:#", "IDENTIFIER:Preview"), tokens("#if #Preview"))
  }
}
