package com.android.studio.ios.swift.psi

import com.intellij.lexer.LexerBase
import com.intellij.psi.TokenType
import com.intellij.psi.tree.IElementType

/**
 * Swift lexer. Every token starts exactly where the previous one ended, so the tokens cover the
 * whole text.
 */
class SwiftLexer : LexerBase() {
  private var myBuffer: CharSequence = ""
  private var myStartOffset = 0
  private var myEndOffset = 0
  private var myCurrentOffset = 0
  private var myTokenType: IElementType? = null
  private var myTokenEnd = 0
  // Limits re-lexing of literals nested in `\(...)` interpolations so deep `"\(\(...` nesting can't
  // blow the stack; past the limit the remaining text is just scanned for the closers.
  private var myInterpolationDepth = 0


  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    myBuffer = buffer
    myStartOffset = startOffset
    myEndOffset = endOffset
    myCurrentOffset = startOffset
    // advance() takes myTokenEnd as the next start, so this makes the first token begin at
    // startOffset.
    myTokenEnd = startOffset

    advance()
  }

  /**
   * No state is carried between tokens; initialState is ignored.
   */
  override fun getState(): Int = 0

  override fun getTokenType(): IElementType? = myTokenType

  override fun getTokenStart(): Int = myCurrentOffset

  override fun getTokenEnd(): Int = myTokenEnd

  override fun advance() {
    // Each token starts where the last ended, which keeps the tokens contiguous.
    myCurrentOffset = myTokenEnd

    // A null token type marks the end; the end is pinned so getTokenEnd returns myEndOffset from
    // then on.
    if (myCurrentOffset >= myEndOffset) {
      myTokenType = null
      myTokenEnd = myEndOffset
      return
    }

    val c = myBuffer[myCurrentOffset]

    if (c.isWhitespace()) {
      // Consecutive whitespace, newlines included, forms one token.
      myTokenEnd = myCurrentOffset
      while (myTokenEnd < myEndOffset && myBuffer[myTokenEnd].isWhitespace()) {
        myTokenEnd++
      }
      myTokenType = TokenType.WHITE_SPACE
    } else if (c == '/') {
      // Check for comments
      if (myCurrentOffset + 1 < myEndOffset) {
        when (myBuffer[myCurrentOffset + 1]) {
          '*' -> {
            // Block comment: /* ... */ — Swift allows /* ... */ to nest.
            myTokenEnd = myCurrentOffset + 2
            var depth = 1
            while (myTokenEnd < myEndOffset - 1 && depth > 0) {
              if (myBuffer[myTokenEnd] == '/' && myBuffer[myTokenEnd + 1] == '*') {
                depth++
                myTokenEnd += 2
              } else if (myBuffer[myTokenEnd] == '*' && myBuffer[myTokenEnd + 1] == '/') {
                depth--
                myTokenEnd += 2  // consume the entire "*/" at once
              } else {
                myTokenEnd++
              }
            }
            // Unterminated: take the last character too, so the comment runs to the end.
            if (depth > 0 && myTokenEnd < myEndOffset) {
              // A closed comment leaves depth at 0, so this runs only when the text ends inside
              // the comment.
              myTokenEnd++
            }
            myTokenType = SwiftTokenTypes.COMMENT
          }
          '/' -> {
            // Line comment: // ...
            myTokenEnd = myCurrentOffset + 2
            // The newline stays out of the comment and becomes the next whitespace token.
            while (myTokenEnd < myEndOffset && myBuffer[myTokenEnd] != '\n') {
              myTokenEnd++
            }
            myTokenType = SwiftTokenTypes.COMMENT
          }
          else -> {
            // A bare `/regex/` literal, otherwise an operator.
            if (!tryLexBareRegexLiteral()) {
              // On failure tryLexBareRegexLiteral leaves myTokenEnd untouched, and lexOperator
              // starts again from myCurrentOffset.
              lexOperator()
            }
          }
        }
      } else {
        // A `/` as the last character in range is an operator.
        lexOperator()  // treat lone '/' as operator
      }
    } else if (c == '"') {
      // String literal; `"""`...`"""` multi-line spans get MULTILINE_STRING_LITERAL.
      lexStringLiteral(poundCount = 0)
    } else if (c == '`') {
      // Backtick-quoted identifier (escaped keyword): `` `class` ``. Newlines terminate the token
      // for malformed/incomplete input.
      myTokenEnd = myCurrentOffset + 1
      while (myTokenEnd < myEndOffset && myBuffer[myTokenEnd] != '`' && myBuffer[myTokenEnd] != '\n') {
        myTokenEnd++
      }
      // The closing backtick is part of the token; unterminated, the token stops before the
      // newline.
      if (myTokenEnd < myEndOffset && myBuffer[myTokenEnd] == '`') {
        myTokenEnd++
      }
      // KEYWORDS isn't consulted, so `` `class` `` is IDENTIFIER.
      myTokenType = SwiftTokenTypes.IDENTIFIER
    } else if (isIdentifierHead(c)) {
      // Identifier or keyword
      myTokenEnd = myCurrentOffset
      while (myTokenEnd < myEndOffset && isIdentifierCharacter(myBuffer[myTokenEnd])) {
        myTokenEnd++
      }
      val text = myBuffer.subSequence(myCurrentOffset, myTokenEnd).toString()
      // The full word is looked up, so `classes` is IDENTIFIER while `class` is CLASS_KEYWORD.
      myTokenType = KEYWORDS[text] ?: SwiftTokenTypes.IDENTIFIER
    } else if (c.isDigit()) {
      // Number literal; handle some Swift numeric literal formats (0x hex, decimals, etc.)
      myTokenEnd = myCurrentOffset
      // Handle hex/binary/octal prefixes
      if (c == '0' && myCurrentOffset + 1 < myEndOffset) {
        val next = myBuffer[myCurrentOffset + 1]
        when (next) {
          'x' -> {
            var i = myCurrentOffset + 2
            var hasDigits = false
            while (i < myEndOffset) {
              val nc = myBuffer[i]
              when {
                nc.isDigit() || nc in 'a'..'f' || nc in 'A'..'F' -> { hasDigits = true; i++ }
                // An underscore doesn't set hasDigits, so `0x_` alone has none.
                nc == '_' -> i++  // underscore separator before a digit is valid
                else -> break
              }
            }
            // A prefix with no digits, such as `0x_` or `0xg`, falls through to the decimal scan,
            // giving `0` followed by an identifier starting at `x`.
            if (hasDigits) {
              // Hexadecimal floating point: 0x1.8p3; the fraction only counts together with the
              // binary exponent 'p'/'P'
              var j = i
              var hasFraction = false
              // The fraction needs a hex digit after the dot and is kept only when a `p` exponent
              // with digits follows; otherwise the token ends at i. So `0x1.8p3` is one literal,
              // while `0xFF.description` gives `0xFF` because after `.de` comes `s`, not `p`.
              if (j < myEndOffset && myBuffer[j] == '.' && j + 1 < myEndOffset
                  && myBuffer[j + 1].let { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }) {
                j++
                hasFraction = true
                while (j < myEndOffset) {
                  val nc = myBuffer[j]
                  if (nc.isDigit() || nc in 'a'..'f' || nc in 'A'..'F' || nc == '_') j++ else break
                }
              }
              if (j < myEndOffset && (myBuffer[j] == 'p' || myBuffer[j] == 'P')) {
                var k = j + 1
                if (k < myEndOffset && (myBuffer[k] == '+' || myBuffer[k] == '-')) k++
                var hasExpDigits = false
                while (k < myEndOffset) {
                  when {
                    myBuffer[k].isDigit() -> { hasExpDigits = true; k++ }
                    myBuffer[k] == '_' -> k++  // underscore separator before a digit is valid
                    else -> break
                  }
                }
                // Without exponent digits the fraction and `p` are dropped: `0x1p` lexes as `0x1`
                // then `p`.
                if (hasExpDigits) { myTokenEnd = k; myTokenType = SwiftTokenTypes.NUMBER_LITERAL; return }
              }
              myTokenEnd = i; myTokenType = SwiftTokenTypes.NUMBER_LITERAL; return
            }
          }
          'b' -> {
            var i = myCurrentOffset + 2
            var hasDigits = false
            while (i < myEndOffset) {
              val nc = myBuffer[i]
              when {
                nc == '0' || nc == '1' -> { hasDigits = true; i++ }
                nc == '_' -> i++  // underscore separator before a digit is valid
                else -> break
              }
            }
            // `0b2` or a bare `0b` falls through the same way: `0`, then an identifier.
            if (hasDigits) { myTokenEnd = i; myTokenType = SwiftTokenTypes.NUMBER_LITERAL; return }
          }
          'o' -> {
            var i = myCurrentOffset + 2
            var hasDigits = false
            while (i < myEndOffset) {
              val nc = myBuffer[i]
              when {
                nc in '0'..'7' -> { hasDigits = true; i++ }
                nc == '_' -> i++  // underscore separator before a digit is valid
                else -> break
              }
            }
            if (hasDigits) { myTokenEnd = i; myTokenType = SwiftTokenTypes.NUMBER_LITERAL; return }
          }
        }
      }
      // Regular decimal number
      while (myTokenEnd < myEndOffset && (myBuffer[myTokenEnd].isDigit() || myBuffer[myTokenEnd] == '_')) {
        myTokenEnd++
      }
      // Decimal (float): require a digit after the dot so `let bytes = 1_024.byteSwapped` lexes as
      // 1_024 . byteSwapped, while `2.9` still coalesces.
      if (myTokenEnd < myEndOffset && myBuffer[myTokenEnd] == '.'
          && myTokenEnd + 1 < myEndOffset && myBuffer[myTokenEnd + 1].isDigit()) {
        myTokenEnd++
        while (myTokenEnd < myEndOffset && (myBuffer[myTokenEnd].isDigit() || myBuffer[myTokenEnd] == '_')) {
          myTokenEnd++
        }
      }
      // Exponent: only consumed when it has a digit
      if (myTokenEnd < myEndOffset && (myBuffer[myTokenEnd] == 'e' || myBuffer[myTokenEnd] == 'E')) {
        var i = myTokenEnd + 1
        if (i < myEndOffset && (myBuffer[i] == '+' || myBuffer[i] == '-')) i++
        var hasExpDigits = false
        while (i < myEndOffset && (myBuffer[i].isDigit() || myBuffer[i] == '_')) {
          if (myBuffer[i].isDigit()) hasExpDigits = true
          i++
        }
        // `1e` or `1e+` without digits leaves the number at `1`; the `e` lexes as an identifier
        // next.
        if (hasExpDigits) myTokenEnd = i
      }
      myTokenType = SwiftTokenTypes.NUMBER_LITERAL
    } else if (c == '{') {
      myTokenEnd = myCurrentOffset + 1
      myTokenType = SwiftTokenTypes.LBRACE
    } else if (c == '}') {
      myTokenEnd = myCurrentOffset + 1
      myTokenType = SwiftTokenTypes.RBRACE
    } else if (c == '(') {
      myTokenEnd = myCurrentOffset + 1
      myTokenType = SwiftTokenTypes.LPAREN
    } else if (c == ')') {
      myTokenEnd = myCurrentOffset + 1
      myTokenType = SwiftTokenTypes.RPAREN
    } else if (c == ':') {
      myTokenEnd = myCurrentOffset + 1
      myTokenType = SwiftTokenTypes.COLON
    } else if (c == ';') {
      myTokenEnd = myCurrentOffset + 1
      myTokenType = SwiftTokenTypes.SEMICOLON
    } else if (c == ',') {
      myTokenEnd = myCurrentOffset + 1
      myTokenType = SwiftTokenTypes.COMMA
    } else if (c == '.') {
      myTokenEnd = myCurrentOffset + 1
      // First dot in compound operator (`..`, `...`, `.+` etc.)
      if (myTokenEnd < myEndOffset && (myBuffer[myTokenEnd] == '.' || isDotOperatorStart(myTokenEnd))) {
        while (myTokenEnd < myEndOffset && (myBuffer[myTokenEnd] == '.' || "+-*/%<>&|^~=?!".contains(myBuffer[myTokenEnd]))
            && !isCommentStart(myTokenEnd)) {
          myTokenEnd++
        }
        myTokenType = SwiftTokenTypes.OPERATOR
      } else {
        myTokenType = SwiftTokenTypes.DOT
      }
    } else if (c == '?') {
      // `??` and `??=` are one OPERATOR; a single `?` is QUESTION_MARK.
      if (myCurrentOffset + 1 < myEndOffset && myBuffer[myCurrentOffset + 1] == '?') {
        myTokenEnd = myCurrentOffset + 2
        // consume optional '=' for compound optional operator `??=`
        if (myTokenEnd < myEndOffset && myBuffer[myTokenEnd] == '=') myTokenEnd++
        myTokenType = SwiftTokenTypes.OPERATOR
      } else {
        myTokenEnd = myCurrentOffset + 1
        myTokenType = SwiftTokenTypes.QUESTION_MARK
      }
    } else if (c == '!') {
      // `!=` and `!==` are OPERATOR; `!` followed by anything else is EXCLAMATION_MARK alone.
      if (myCurrentOffset + 1 < myEndOffset && myBuffer[myCurrentOffset + 1] == '=') {
        myTokenEnd = myCurrentOffset + 2
        // consume optional '=' for the strict identity operator `!==`
        if (myTokenEnd < myEndOffset && myBuffer[myTokenEnd] == '=') myTokenEnd++
        myTokenType = SwiftTokenTypes.OPERATOR
      } else {
        myTokenEnd = myCurrentOffset + 1
        myTokenType = SwiftTokenTypes.EXCLAMATION_MARK
      }
    } else if ("+-*/%<>&|^~=".contains(c)) {
      lexOperator()
    } else if (c == '#') {
      // Shebang at offset 0: the "#!" line lexes as a comment.
      if (myCurrentOffset == 0 && myCurrentOffset + 1 < myEndOffset && myBuffer[myCurrentOffset + 1] == '!') {
        myTokenEnd = myCurrentOffset + 2
        while (myTokenEnd < myEndOffset && myBuffer[myTokenEnd] != '\n') { myTokenEnd++ }
        myTokenType = SwiftTokenTypes.COMMENT
        return
      }
      // Count the run of pounds at this position.
      var poundCount = 0
      while (myCurrentOffset + poundCount < myEndOffset && myBuffer[myCurrentOffset + poundCount] == '#') {
        poundCount++
      }
      val afterPounds = myCurrentOffset + poundCount
      if (afterPounds < myEndOffset && myBuffer[afterPounds] == '"') {
        // Extended delimiter: raw string literal `#"..."#` or multi-line by raw prefix
        lexStringLiteral(poundCount)
      } else if (afterPounds < myEndOffset && myBuffer[afterPounds] == '/') {
        // Extended-delimiter raw regex literal `#/.../#`, `##/.../##`, and multi-line `#/.../#`
        // Closer: matching-counted `/` `#`^N.
        // A newline right after the opening `/` makes it multi-line; otherwise the literal has to
        // close on the same line.
        val isMultilineRegex = afterPounds + 1 < myEndOffset &&
            (myBuffer[afterPounds + 1] == '\n' || myBuffer[afterPounds + 1] == '\r')
        var i = afterPounds + 1
        // A backslash skips the next character, so `\/` doesn't close. Without the multi-line
        // opener, scanning stops at the first newline.
        scan@ while (i < myEndOffset && (isMultilineRegex || myBuffer[i] != '\n')) {
          when (myBuffer[i]) {
            '\\' -> if (i + 1 < myEndOffset) i += 2 else i++
            '/' -> {
              // The closer is `/` plus exactly poundCount `#`s; `#/a/#` gives a token of 5
              // characters.
              if (hasMatchingPounds(i + 1, poundCount)) {
                myTokenEnd = i + 1 + poundCount
                myTokenType = SwiftTokenTypes.STRING_LITERAL
                return
              }
              i++
            }
            else -> i++
          }
        }
        // Unterminated: a lone '#'
        myTokenEnd = myCurrentOffset + 1
        myTokenType = SwiftTokenTypes.POUND
      } else {
        myTokenEnd = myCurrentOffset + 1
        // `#if`/`#elseif`/`#else`/`#endif` lex as one token each; any other `#word` stays
        // POUND followed by IDENTIFIER.
        if (poundCount == 1 && afterPounds < myEndOffset && isIdentifierHead(myBuffer[afterPounds])) {
          var i = afterPounds
          while (i < myEndOffset && isIdentifierCharacter(myBuffer[i])) { i++ }
          // The whole word is compared, so `#ifdef` stays POUND then IDENTIFIER; `##if` is
          // excluded by poundCount == 1.
          when (myBuffer.subSequence(afterPounds, i).toString()) {
            "if" -> { myTokenEnd = i; myTokenType = SwiftTokenTypes.POUND_IF; return }
            "elseif" -> { myTokenEnd = i; myTokenType = SwiftTokenTypes.POUND_ELSEIF; return }
            "else" -> { myTokenEnd = i; myTokenType = SwiftTokenTypes.POUND_ELSE; return }
            "endif" -> { myTokenEnd = i; myTokenType = SwiftTokenTypes.POUND_ENDIF; return }
          }
        }
        // POUND covers one `#` even inside a longer run.
        myTokenType = SwiftTokenTypes.POUND
      }
    } else if (c == '[') {
      myTokenEnd = myCurrentOffset + 1
      myTokenType = SwiftTokenTypes.LBRACKET
    } else if (c == ']') {
      myTokenEnd = myCurrentOffset + 1
      myTokenType = SwiftTokenTypes.RBRACKET
    } else if (c == '@') {
      myTokenEnd = myCurrentOffset + 1
      myTokenType = SwiftTokenTypes.AT
    } else {
      lexOther()
    }
  }

  private fun lexStringLiteral(poundCount: Int) {
    val isMultiline = advancePastStringLiteral(myCurrentOffset, poundCount)
    myTokenType = if (isMultiline) SwiftTokenTypes.MULTILINE_STRING_LITERAL
                  else SwiftTokenTypes.STRING_LITERAL
  }

  /**
   * Advances [myTokenEnd] past a string literal whose `#*"` opener starts at [startOffset];
   * an opening `"""` starts a multi-line literal. Interpolations are skipped with paren nesting
   * so a string inside `\(...)` can't end the outer one. Returns whether the literal was multi-line.
   */
  private fun advancePastStringLiteral(startOffset: Int, poundCount: Int): Boolean {  // Index of opening quote after the # prefix
    val quoteStart = startOffset + poundCount
    // Check for multi-line `"""`...`"""`
    val isMultiline = quoteStart + 2 < myEndOffset && myBuffer[quoteStart] == '"' && myBuffer[quoteStart + 1] == '"' && myBuffer[quoteStart + 2] == '"'

    if (isMultiline) {
      // Scan to a closing `"""` followed by `poundCount` `#`s; up to two quotes right before the
      // closer are content.
      myTokenEnd = quoteStart + 3
      while (myTokenEnd < myEndOffset) {
        // The closer is checked before escapes at every position, so a `"""` ends the literal as
        // soon as it appears.
        val closingQuotes = multilineClosingQuoteCount(myBuffer, myTokenEnd, poundCount, myEndOffset)
        if (closingQuotes >= 0) {
          // The closer spans 3 + closingQuotes + poundCount characters; for `""""##` with two
          // pounds that is 3 + 1 + 2 = 6.
          myTokenEnd += 3 + closingQuotes + poundCount  // skip the quotes + closing pounds
          return isMultiline
        } else {
          // Newlines are content here. A backslash escapes only when followed by poundCount `#`s;
          // a valid escape consumes backslash, pounds and one more character.
          when (myBuffer[myTokenEnd]) {
            '\\' -> if (hasMatchingPounds(myTokenEnd + 1, poundCount)
                && myTokenEnd + 1 + poundCount < myEndOffset) {
              // A valid escape (consume its backslash + pounds so a closer spelled with the same
              // pound count can't match mid-escape)
              if (myBuffer[myTokenEnd + 1 + poundCount] == '(') {
                myTokenEnd = myTokenEnd + 1 + poundCount + 1
                skipStringInterpolation()
              } else myTokenEnd = myTokenEnd + 1 + poundCount + 1
            } else {
              myTokenEnd++
            }
            else -> myTokenEnd++
          }
        }
      }
      // An unterminated multi-line literal runs to myEndOffset and still gets
      // MULTILINE_STRING_LITERAL.
      return isMultiline
    }
    // Single-line: scan to closing quote followed by poundCount '#' chars
    myTokenEnd = quoteStart + 1  // skip opening quote
    // A single-line literal never crosses a newline; unterminated, it ends before the `\n`, which
    // then lexes as whitespace.
    while (myTokenEnd < myEndOffset && myBuffer[myTokenEnd] != '\n') {
      if (myBuffer[myTokenEnd] == '\"' && hasMatchingPounds(myTokenEnd + 1, poundCount)) {
        // Consume closing quote + pounds
        myTokenEnd += 1 + poundCount
        break
      }
      // With poundCount 1, `#"a\"#` treats the backslash as content and `"#` closes the literal. A
      // backslash that is the last character in range falls through to the plain step.
      if (myBuffer[myTokenEnd] == '\\' && hasMatchingPounds(myTokenEnd + 1, poundCount) && myTokenEnd + 1 + poundCount < myEndOffset
          && myBuffer[myTokenEnd + 1 + poundCount] != '\n') {
        // Extended-delimiter escape: backslash followed by the pounds then `(`
        if (myBuffer[myTokenEnd + 1 + poundCount] == '(') {
          // Skip to the escape paren then handle interpolation
          myTokenEnd = myTokenEnd + 1 + poundCount + 1  // past the '('
          skipStringInterpolation()
        } else {
          // Other escape: consume backslash + pounds + the escaped character so a closer spelled
          // with the same pound count can't match mid-escape.
          myTokenEnd = myTokenEnd + 1 + poundCount + 1
        }
        continue
      }
      myTokenEnd++
    }
    return isMultiline
  }

  /** True if a comment opener starts at [offset]. */
  private fun isCommentStart(offset: Int): Boolean {
    // Callers pass offset < myEndOffset; only the second character is range-checked here.
    return myBuffer[offset] == '/' && offset + 1 < myEndOffset &&
           (myBuffer[offset + 1] == '/' || myBuffer[offset + 1] == '*')
  }

  /** Can the character after a dot continue a dot operator (e.g. `.+`)? */
  private fun isDotOperatorStart(offset: Int): Boolean =
      "+-*/%<>&|^~=!".contains(myBuffer[offset]) && !isCommentStart(offset)

  private fun hasMatchingPounds(offset: Int, poundCount: Int): Boolean {
    // With no pounds any position matches, so a bare `"` closes a plain string.
    if (poundCount == 0) return true
    // A closer cut off by myEndOffset doesn't match, and the loop stays in range.
    if (offset + poundCount > myEndOffset) return false
    for (i in 0 until poundCount) {
      if (myBuffer[offset + i] != '#') return false
    }
    return true
  }

  /**
   * Skips past `\(...)` string interpolation, honoring nested parens and string literals (which
   * may contain parens of their own).
   */
  private fun skipStringInterpolation() {
    myInterpolationDepth++
    try {
      // Past MAX_INTERPOLATION_DEPTH, quotes inside the interpolation aren't lexed as literals, so
      // a `)` inside such a string counts toward the paren depth.
      skipInterpolationBody(lexNestedLiterals = myInterpolationDepth <= MAX_INTERPOLATION_DEPTH)
    } finally {
      // The finally block restores the depth on every exit, so it is zero between tokens and
      // start() needs no reset.
      myInterpolationDepth--
    }
  }

  private fun skipInterpolationBody(lexNestedLiterals: Boolean) {
    var parenDepth = 1
    // parenDepth starts at 1 because the caller already consumed the opening `(`; in `\(f(x))` it
    // goes 1, 2, 1, 0 and the loop stops just past the last `)`.
    while (myTokenEnd < myEndOffset && parenDepth > 0) {
      val nc = myBuffer[myTokenEnd]
      when {
        nc == '(' -> { parenDepth++; myTokenEnd++ }
        nc == ')' -> { parenDepth--; myTokenEnd++ }
        // A string literal nested in the interpolation can itself contain `\(...)` escapes; past
        // the depth limit its characters are only scanned for parens.
        lexNestedLiterals && nc == '"' ->
            advancePastStringLiteral(myTokenEnd, poundCount = 0)

        lexNestedLiterals && nc == '#' -> {
          var innerPounds = 0
          while (myTokenEnd + innerPounds < myEndOffset && myBuffer[myTokenEnd + innerPounds] == '#') {
            innerPounds++
          }
          if (myTokenEnd + innerPounds < myEndOffset && myBuffer[myTokenEnd + innerPounds] == '"') {
            // Raw string literal `#"..."#`
            advancePastStringLiteral(myTokenEnd, innerPounds)
          } else {
            // A `#` run not followed by `"` is plain content.
            myTokenEnd++
          }
        }
        else -> myTokenEnd++
      }
    }
  }

  /**
   * At a `/`, tries to lex a bare `/regex/` literal.
   * Returns true and sets [myTokenEnd]/[myTokenType] on success (and leaves the current token
   * unchanged on failure).
   */
  private fun tryLexBareRegexLiteral(): Boolean {
    val contentStart = myCurrentOffset + 1
    if (contentStart >= myEndOffset) return false

    when (myBuffer[contentStart])      {
      // `/ ...` followed by whitespace is an operator
      ' ', '\t', '\n', '\r' -> return false
      // `/=` followed by whitespace or the end is the compound assignment operator
      '=' -> if (contentStart + 1 >= myEndOffset || myBuffer[contentStart + 1].isWhitespace()) return false
    }

    // Only where an expression can start
    if (!canPrecedeBareRegex(myCurrentOffset)) return false

    var i = contentStart
    var inCharClass = false
    var parenDepth = 0
    while (i < myEndOffset) {
      val ch = myBuffer[i]
      // A regex literal can't span lines, even through an escaped newline; either case makes the
      // slash an operator.
      if (ch == '\n' || ch == '\r') return false
      if (ch == '\\' && i + 1 < myEndOffset) {
        if (myBuffer[i + 1].let { it == '\n' || it == '\r' }) return false
        i += 2; continue
      }
      // Inside `[...]` neither `/` nor parens count, so `/[/]/` is one literal.
      if (!inCharClass) {
        when (ch) {
          '(' -> parenDepth++
          ')' -> { if (parenDepth == 0) return false; parenDepth-- }
          '[' -> inCharClass = true
          '/' -> {
            // A closing `/` after a space or tab means division, not a regex
            if (myBuffer[i - 1].let { it == ' ' || it == '\t' }) return false
            myTokenEnd = i + 1
            myTokenType = SwiftTokenTypes.STRING_LITERAL
            return true
          }
        }
      } else if (ch == ']') {
        inCharClass = false
      }
      i++
    }
    return false  // unterminated
  }

  /**
   * True when a bare `/regex/` can start at [slashOffset]: at the start of the text or of a line,
   * after opening brackets and separators, after operators other than `->`, and after keywords
   * that begin an expression.
   */
  private fun canPrecedeBareRegex(slashOffset: Int): Boolean {
    // Offsets are absolute in the buffer, and the look-back may read before startOffset.
    if (slashOffset <= 0) return true
    val immediatePrev = myBuffer[slashOffset - 1]
    // With no whitespace before, only an opening bracket or separator allows a regex: `f(/a/)` is
    // one, `a/b/` is division.
    if (!immediatePrev.isWhitespace()) {
      // Directly after an opening bracket or a separator
      return immediatePrev in "([{,:;"
    }
    var i = slashOffset - 1
    // Only spaces and tabs are skipped; reaching a newline or the buffer start allows a regex.
    while (i >= 0 && (myBuffer[i] == ' ' || myBuffer[i] == '\t')) i--
    return when (val prevChar = if (i >= 0 && myBuffer[i] != '\n' && myBuffer[i] != '\r') myBuffer[i] else return true) {
      '=', ',', '(', '[', '{', ':', ';', '?' -> true
      // After an operator, except the `->` of a function type
      '+', '-', '*', '/', '%', '<', '>', '&', '|', '^', '~', '=' -> prevChar != '>' || i <= 0 || myBuffer[i - 1] != '-'
      // After a word, only if it's a keyword that begins an expression
      else -> isIdentifierCharacter(prevChar) && run {
        var wordStart = i
        while (wordStart > 0 && isIdentifierCharacter(myBuffer[wordStart - 1])) wordStart--
        myBuffer.subSequence(wordStart, i + 1).toString() in EXPRESSION_PREFIX_KEYWORDS
      }
    }
  }

  private fun lexOperator() {
    myTokenEnd = myCurrentOffset
    // Same stop rule: `a+//c` gives `+` and a line comment. `/` is part of the run, so `/=` is one
    // token.
    while (myTokenEnd < myEndOffset && "+-*/%<>&|^~=".contains(myBuffer[myTokenEnd]) && !isCommentStart(myTokenEnd)) {
      myTokenEnd++
    }
    // A lone '=' and '->' get their own token types; any other operator run like ==/=>/=~
    // stays a plain OPERATOR.
    val len = myTokenEnd - myCurrentOffset
    myTokenType = when {
      len == 1 && myBuffer[myCurrentOffset] == '=' -> SwiftTokenTypes.EQUALS
      // `->>` and `==` stay OPERATOR.
      len == 2 && myBuffer[myCurrentOffset] == '-' && myBuffer[myCurrentOffset + 1] == '>' -> SwiftTokenTypes.ARROW
      else -> SwiftTokenTypes.OPERATOR
    }
  }

  private fun lexOther() {
    // Any unrecognized character becomes a one-character OTHER token, so lexing always moves
    // forward.
    myTokenEnd = myCurrentOffset + 1
    myTokenType = SwiftTokenTypes.OTHER
  }

  override fun getBufferSequence(): CharSequence = myBuffer
  override fun getBufferEnd(): Int = myEndOffset

  companion object {
    /**
     * Nesting deeper than this still completes through the paren-only scan.
     */
    private const val MAX_INTERPOLATION_DEPTH = 32

    private const val OPERATOR_CHARS = "+-*/%<>&|^~="

    private val KEYWORDS : Map<String, IElementType> = mapOf(
      // Declaration
      "class" to SwiftTokenTypes.CLASS_KEYWORD,
      "struct" to SwiftTokenTypes.STRUCT_KEYWORD,
      "enum" to SwiftTokenTypes.ENUM_KEYWORD,
      "protocol" to SwiftTokenTypes.PROTOCOL_KEYWORD,
      "extension" to SwiftTokenTypes.EXTENSION_KEYWORD,
      "func" to SwiftTokenTypes.FUNC_KEYWORD,
      "var" to SwiftTokenTypes.VAR_KEYWORD,
      "let" to SwiftTokenTypes.LET_KEYWORD,
      "typealias" to SwiftTokenTypes.TYPEALIAS_KEYWORD,
      "subscript" to SwiftTokenTypes.SUBSCRIPT_KEYWORD,
      "precedencegroup" to SwiftTokenTypes.PRECEDENCEGROUP_KEYWORD,
      "operator" to SwiftTokenTypes.OPERATOR_KEYWORD,
      "import" to SwiftTokenTypes.IMPORT_KEYWORD,
      "macro" to SwiftTokenTypes.MACRO_KEYWORD,
      "actor" to SwiftTokenTypes.ACTOR_KEYWORD,
      // Statement
      "if" to SwiftTokenTypes.IF_KEYWORD,
      "else" to SwiftTokenTypes.ELSE_KEYWORD,
      "guard" to SwiftTokenTypes.GUARD_KEYWORD,
      "for" to SwiftTokenTypes.FOR_KEYWORD,
      "while" to SwiftTokenTypes.WHILE_KEYWORD,
      "repeat" to SwiftTokenTypes.REPEAT_KEYWORD,
      "switch" to SwiftTokenTypes.SWITCH_KEYWORD,
      "case" to SwiftTokenTypes.CASE_KEYWORD,
      "default" to SwiftTokenTypes.DEFAULT_KEYWORD,
      "break" to SwiftTokenTypes.BREAK_KEYWORD,
      "continue" to SwiftTokenTypes.CONTINUE_KEYWORD,
      "fallthrough" to SwiftTokenTypes.FALLTHROUGH_KEYWORD,
      "return" to SwiftTokenTypes.RETURN_KEYWORD,
      "in" to SwiftTokenTypes.IN_KEYWORD,
      "try" to SwiftTokenTypes.TRY_KEYWORD,
      "throw" to SwiftTokenTypes.THROW_KEYWORD,
      "throws" to SwiftTokenTypes.THROWS_KEYWORD,
      "rethrows" to SwiftTokenTypes.RETHROWS_KEYWORD,
      "do" to SwiftTokenTypes.DO_KEYWORD,
      "catch" to SwiftTokenTypes.CATCH_KEYWORD,
      "defer" to SwiftTokenTypes.DEFER_KEYWORD,
      "init" to SwiftTokenTypes.INIT_KEYWORD,
      "deinit" to SwiftTokenTypes.DEINIT_KEYWORD,
      "inout" to SwiftTokenTypes.INOUT_KEYWORD,
      "where" to SwiftTokenTypes.WHERE_KEYWORD,
      "is" to SwiftTokenTypes.IS_KEYWORD,
      "as" to SwiftTokenTypes.AS_KEYWORD,
      "associatedtype" to SwiftTokenTypes.ASSOCIATEDTYPE_KEYWORD,

      // Access control
      "open" to SwiftTokenTypes.OPEN_KEYWORD,
      "public" to SwiftTokenTypes.PUBLIC_KEYWORD,
      "internal" to SwiftTokenTypes.INTERNAL_KEYWORD,
      "fileprivate" to SwiftTokenTypes.FILEPRIVATE_KEYWORD,
      "private" to SwiftTokenTypes.PRIVATE_KEYWORD,
      "static" to SwiftTokenTypes.STATIC_KEYWORD,
      "final" to SwiftTokenTypes.FINAL_KEYWORD,
      "override" to SwiftTokenTypes.OVERRIDE_KEYWORD,
      "weak" to SwiftTokenTypes.WEAK_KEYWORD,
      "unowned" to SwiftTokenTypes.UNOWNED_KEYWORD,
      "lazy" to SwiftTokenTypes.LAZY_KEYWORD,
      "required" to SwiftTokenTypes.REQUIRED_KEYWORD,
      "optional" to SwiftTokenTypes.OPTIONAL_KEYWORD,
      "mutating" to SwiftTokenTypes.MUTATING_KEYWORD,
      "nonmutating" to SwiftTokenTypes.NONMUTATING_KEYWORD,
      "convenience" to SwiftTokenTypes.CONVENIENCE_KEYWORD,
      "dynamic" to SwiftTokenTypes.DYNAMIC_KEYWORD,
      "nonisolated" to SwiftTokenTypes.NONISOLATED_KEYWORD,
      "indirect" to SwiftTokenTypes.INDIRECT_KEYWORD,
      // Async/concurrency
      "async" to SwiftTokenTypes.ASYNC_KEYWORD,
      "reasync" to SwiftTokenTypes.REASYNC_KEYWORD,
      "await" to SwiftTokenTypes.AWAIT_KEYWORD,
      "distributed" to SwiftTokenTypes.DISTRIBUTED_KEYWORD,
      "isolated" to SwiftTokenTypes.ISOLATED_KEYWORD,
      "some" to SwiftTokenTypes.SOME_KEYWORD,
      "any" to SwiftTokenTypes.EXISTENTIAL_ANY_KEYWORD,
      "each" to SwiftTokenTypes.EACH_KEYWORD,
      "package" to SwiftTokenTypes.PACKAGE_KEYWORD,
      "borrowing" to SwiftTokenTypes.BORROWING_KEYWORD,
      "consuming" to SwiftTokenTypes.CONSUMING_KEYWORD,
      "sending" to SwiftTokenTypes.SENDING_KEYWORD,
      "discard" to SwiftTokenTypes.DISCARD_KEYWORD,

      // Literals
      "true" to SwiftTokenTypes.TRUE_KEYWORD,
      "false" to SwiftTokenTypes.FALSE_KEYWORD,
      "nil" to SwiftTokenTypes.NIL_KEYWORD,
      // Special
      "self" to SwiftTokenTypes.SELF_KEYWORD,
      "Self" to SwiftTokenTypes.SELF_TYPE_KEYWORD,
      "super" to SwiftTokenTypes.SUPER_KEYWORD,
      "Any" to SwiftTokenTypes.ANY_KEYWORD,
      // Contextual but needed for parsing
      "prefix" to SwiftTokenTypes.PREFIX_KEYWORD,
      "postfix" to SwiftTokenTypes.POSTFIX_KEYWORD,
      "infix" to SwiftTokenTypes.INFIX_KEYWORD,
    )

    // Keywords that can begin an expression, so a `/` right after one starts a bare regex literal.
    private val EXPRESSION_PREFIX_KEYWORDS =
        setOf("return", "throw", "try", "await", "in", "case",
              "if", "while", "guard", "switch", "where", "else", "do", "repeat",
              "defer", "catch")

    // Every lexer-produced keyword type, derived from KEYWORDS.
    internal val KEYWORD_TOKENS: Set<IElementType> = KEYWORDS.values.toSet()

    // Non-ASCII identifier head characters per the Swift grammar, as inclusive hex code-point
    // ranges.
    private val IDENTIFIER_HEAD_RANGES =
        "00A8 00AA 00AD 00AF 00B2-00B5 00B7-00BA 00BC-00BE 00C0-00D6 00D8-00F6 00F8-00FF 0100-02FF 0370-167F 1681-180D 180F-1DBF 1E00-1FFF 200B-200D 202A-202E 203F-2040 2054 2060-206F 2070-20CF 2100-218F 2460-24FF 2776-2793 2C00-2DFF 2E80-2FFF 3004-3007 3021-302F 3031-303F 3040-D7FF F900-FD3D FD40-FDCF FDF0-FE1F FE30-FE44 FE47-FFFD"
            .parseCodePointRanges()

    // Continuation-only characters (combining marks).
    private val IDENTIFIER_COMBINING_RANGES = "0300-036F 1DC0-1DFF 20D0-20FF FE20-FE2F".parseCodePointRanges()

    /**
     * A single code point such as "2054" yields the pair 2054, 2054, because first() and last() of
     * a one-element split are the same value; the array length is therefore always even.
     */
    private fun String.parseCodePointRanges(): IntArray =
        split(' ').flatMap { range -> range.split('-').map { it.toInt(16) }.let { listOf(it.first(), it.last()) } }
            .toIntArray()

    /**
     * ranges holds ascending inclusive start/end pairs, so once code is below a start no later
     * pair can match. For 0x00A9 the pair 00A8-00A8 misses and 00AA is already greater, so the
     * answer is false.
     */
    private fun inRanges(code: Int, ranges: IntArray): Boolean {
        var i = 0
        while (i < ranges.size) {
            if (code < ranges[i]) return false
            if (code <= ranges[i + 1]) return true
            i += 2
        }
        return false
    }

    // Outside ASCII, surrogate halves (characters beyond the BMP) count as identifier heads;
    // everything else is looked up in the head ranges.
    internal fun isIdentifierHead(c: Char): Boolean =
        if (c.code <= 0x7F) (c.isLetter() || c == '_' || c == '$') else (c.isSurrogate() || inRanges(c.code, IDENTIFIER_HEAD_RANGES))

    /** True when [c] can continue an identifier: [isIdentifierHead] plus digits and combining marks. */
    internal fun isIdentifierCharacter(c: Char): Boolean =
        if (c.code <= 0x7F) (c.isLetterOrDigit() || c == '_' || c == '$') else (isIdentifierHead(c) || inRanges(c.code, IDENTIFIER_COMBINING_RANGES))

    /**
     * If a closing `"""` of a [pounds] multi-line literal starts at [offset], possibly preceded by
     * up to two content quotes, returns the number of those extra quotes (the longest match wins);
     * else -1.
     */
    internal fun multilineClosingQuoteCount(text: CharSequence, offset: Int, pounds: Int, end: Int): Int {
      // Longer quote runs are tried first, so extra quotes right before the closer count as
      // content. With pounds = 0, five quotes return 2; with pounds = 1, `""""#` fails at 2 (only
      // four quotes) and returns 1.
      for (extra in 2 downTo 0) {
        val quotesEnd = offset + 3 + extra
        // A candidate that would run past end is skipped, so text is never read beyond it.
        if (quotesEnd + pounds > end) continue
        if ((offset until quotesEnd).all { text[it] == '"' } &&
            (quotesEnd until quotesEnd + pounds).all { text[it] == '#' }) {
          return extra
        }
      }
      return -1
    }
  }
}
