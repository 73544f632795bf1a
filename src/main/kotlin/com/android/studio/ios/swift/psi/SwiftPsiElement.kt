package com.android.studio.ios.swift.psi

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode

/** The PSI element of every composite node that [SwiftParser] builds. */
class SwiftPsiElement(node: ASTNode) : ASTWrapperPsiElement(node)
