// Stand-in for the Android IDE's Compose preview helpers (com.android.tools.idea.compose.preview.util).
package com.android.tools.idea.compose.preview.util

import com.android.tools.preview.PreviewElementInstance
import com.intellij.openapi.application.runReadAction
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPsiElementPointer

/** The file that declares the preview's composable. */
fun getContainingFile(instance: PreviewElementInstance<SmartPsiElementPointer<PsiElement>>): PsiFile? =
  runReadAction { instance.previewBody?.element?.containingFile }
