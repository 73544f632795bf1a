// Stand-in for the Android IDE's data binding search targets (com.android.tools.idea.databinding.findusages):
// the generated binding fields of a resource; the stand-in host's project has no data binding.
package com.android.tools.idea.databinding.findusages

import com.android.tools.idea.res.psi.ResourceReferencePsiElement
import com.intellij.psi.PsiElement

fun getDataBindingSearchTargets(element: ResourceReferencePsiElement): List<PsiElement> = emptyList()
