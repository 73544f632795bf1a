package com.android.studio.ios.swift.editor

import com.android.studio.ios.swift.SwiftLanguage
import com.android.studio.ios.swift.psi.SwiftTokenTypes
import com.intellij.lang.Language
import com.intellij.psi.tree.IElementType

/**
 * Single shared array, so providers avoid allocating one per call.
 */
internal val SWIFT_LANGUAGES: Array<Language> = arrayOf(SwiftLanguage)

// Declarations that are shown in breadcrumbs but not as sticky lines
internal val NON_STICKY_SWIFT_TYPES: Set<IElementType> =
  setOf(
    SwiftTokenTypes.SWIFT_TYPEALIAS_DECL,
    SwiftTokenTypes.SWIFT_ASSOCIATEDTYPE_DECL,
    SwiftTokenTypes.SWIFT_ENUM_CASE_ELEMENT,
  )
