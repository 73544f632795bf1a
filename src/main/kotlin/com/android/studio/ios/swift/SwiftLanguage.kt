package com.android.studio.ios.swift

import com.intellij.lang.Language

/** The Swift language; plugin.xml registers its extensions under the id "Swift". */
object SwiftLanguage : Language("Swift")
