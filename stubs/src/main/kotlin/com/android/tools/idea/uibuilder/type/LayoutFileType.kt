// Stand-in for the Android IDE's layout file type (com.android.tools.idea.uibuilder.type): an XML file
// in a `layout` resource folder.
package com.android.tools.idea.uibuilder.type

import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlFile

object LayoutFileType {
  fun isResourceTypeOf(file: PsiFile): Boolean = file is XmlFile && file.virtualFile?.parent?.name?.substringBefore('-') == "layout"
}
