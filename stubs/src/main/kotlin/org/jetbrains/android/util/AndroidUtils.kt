// Stand-in for the Android plug-in's helpers (org.jetbrains.android.util.AndroidUtils): the class a
// layout names as its context (`tools:context`), found among the project's Java classes.
package org.jetbrains.android.util

import com.android.SdkConstants
import com.intellij.openapi.module.Module
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.xml.XmlFile

object AndroidUtils {
  @JvmStatic
  fun getContextClass(module: Module, layoutFile: XmlFile): PsiClass? {
    val context = layoutFile.rootTag?.getAttributeValue("context", SdkConstants.TOOLS_URI) ?: return null
    val name = if (context.startsWith(".")) com.android.tools.idea.model.MergedManifestManager.read(module).packageName + context else context
    return JavaPsiFacade.getInstance(module.project).findClass(name, GlobalSearchScope.projectScope(module.project))
  }
}
