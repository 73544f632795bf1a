// Stand-in for the IntelliJ Platform's language-independent colour keys
// (com.intellij.openapi.editor.DefaultLanguageHighlighterColors) that languages fall back to; the
// stand-in editor's colour scheme gives each a colour.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.colors.TextAttributesKey.Companion.createTextAttributesKey

object DefaultLanguageHighlighterColors {
  /**
   * Has no fallback key, whereas the platform's IDENTIFIER falls back to HighlighterColors.TEXT.
   */
  @JvmField val IDENTIFIER = createTextAttributesKey("DEFAULT_IDENTIFIER")
  @JvmField val NUMBER = createTextAttributesKey("DEFAULT_NUMBER")
  @JvmField val KEYWORD = createTextAttributesKey("DEFAULT_KEYWORD")
  @JvmField val STRING = createTextAttributesKey("DEFAULT_STRING")
  @JvmField val BLOCK_COMMENT = createTextAttributesKey("DEFAULT_BLOCK_COMMENT")
  @JvmField val LINE_COMMENT = createTextAttributesKey("DEFAULT_LINE_COMMENT")
  @JvmField val DOC_COMMENT = createTextAttributesKey("DEFAULT_DOC_COMMENT")
  @JvmField val OPERATION_SIGN = createTextAttributesKey("DEFAULT_OPERATION_SIGN")
  @JvmField val BRACES = createTextAttributesKey("DEFAULT_BRACES")
  @JvmField val DOT = createTextAttributesKey("DEFAULT_DOT")
  @JvmField val SEMICOLON = createTextAttributesKey("DEFAULT_SEMICOLON")
  @JvmField val COMMA = createTextAttributesKey("DEFAULT_COMMA")
  @JvmField val PARENTHESES = createTextAttributesKey("DEFAULT_PARENTHS")
  @JvmField val BRACKETS = createTextAttributesKey("DEFAULT_BRACKETS")
  @JvmField val LABEL = createTextAttributesKey("DEFAULT_LABEL", IDENTIFIER)
  @JvmField val VALID_STRING_ESCAPE = createTextAttributesKey("DEFAULT_VALID_STRING_ESCAPE")
  @JvmField val LOCAL_VARIABLE = createTextAttributesKey("DEFAULT_LOCAL_VARIABLE", IDENTIFIER)
  @JvmField val GLOBAL_VARIABLE = createTextAttributesKey("DEFAULT_GLOBAL_VARIABLE")
  @JvmField val FUNCTION_DECLARATION = createTextAttributesKey("DEFAULT_FUNCTION_DECLARATION")
  @JvmField val FUNCTION_CALL = createTextAttributesKey("DEFAULT_FUNCTION_CALL", IDENTIFIER)
  @JvmField val PARAMETER = createTextAttributesKey("DEFAULT_PARAMETER", IDENTIFIER)
  @JvmField val CLASS_NAME = createTextAttributesKey("DEFAULT_CLASS_NAME")
  @JvmField val INTERFACE_NAME = createTextAttributesKey("DEFAULT_INTERFACE_NAME", CLASS_NAME)
  @JvmField val CLASS_REFERENCE = createTextAttributesKey("DEFAULT_CLASS_REFERENCE", CLASS_NAME)
  @JvmField val INSTANCE_FIELD = createTextAttributesKey("DEFAULT_INSTANCE_FIELD")
  @JvmField val STATIC_FIELD = createTextAttributesKey("DEFAULT_STATIC_FIELD")
  @JvmField val METADATA = createTextAttributesKey("DEFAULT_METADATA")
}
