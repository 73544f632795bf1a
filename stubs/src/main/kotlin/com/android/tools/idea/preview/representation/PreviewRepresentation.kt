// Stand-in for the Android IDE's preview representation data (com.android.tools.idea.preview.representation):
// the key under which a rendered preview's model gives its preview.
package com.android.tools.idea.preview.representation

import com.android.tools.preview.PreviewElementInstance
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

@JvmField val PREVIEW_ELEMENT_INSTANCE: DataKey<PreviewElementInstance<SmartPsiElementPointer<PsiElement>>> = DataKey.create("PreviewElementInstance")
