/*
 * Lets the IDE pair and step over quote characters typed in Swift code, treating STRING_LITERAL
 * tokens as string text.
 */
package com.android.studio.ios.swift.editor

import com.android.studio.ios.swift.psi.SwiftTokenTypes
import com.intellij.codeInsight.editorActions.SimpleTokenSetQuoteHandler

class SwiftQuoteHandler : SimpleTokenSetQuoteHandler(SwiftTokenTypes.STRING_LITERAL)
