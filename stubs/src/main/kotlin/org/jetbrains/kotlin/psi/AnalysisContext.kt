// Stand-in for the Kotlin IDE plug-in's analysis context of a generated file (org.jetbrains.kotlin.psi.setAnalysisContext):
// the file whose scope it is analysed in, kept on the file.
package org.jetbrains.kotlin.psi

import com.intellij.openapi.util.Key
import com.intellij.psi.PsiElement

private val ANALYSIS_CONTEXT = Key.create<PsiElement>("analysisContext")

fun KtFile.setAnalysisContext(context: PsiElement) = putUserData(ANALYSIS_CONTEXT, context)
