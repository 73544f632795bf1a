// Stand-in for the Android IDE's @Preview finder (com.android.tools.idea.compose.preview): the
// functions of a Kotlin file annotated @Preview, read with the core's Kotlin PSI, one preview per
// annotation (its name, widthDp and heightDp; 360×640 dp when unset).
package com.android.tools.idea.compose.preview

import com.android.tools.preview.ComposePreviewElement
import com.android.tools.preview.PreviewConfiguration
import com.android.tools.preview.PreviewDisplaySettings
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.testFramework.LightVirtualFile
import org.jetbrains.kotlin.fileClasses.JvmFileClassUtil
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtNamedFunction

object AnnotationFilePreviewElementFinder {
  suspend fun findPreviewElements(project: Project, file: VirtualFile): Collection<ComposePreviewElement<SmartPsiElementPointer<PsiElement>>> =
    readAction {
      val ktFile = PsiManager.getInstance(project).findFile(file) as? KtFile ?: return@readAction emptyList()
      val facade = JvmFileClassUtil.getFileClassInfoNoResolve(ktFile).facadeClassFqName.asString()
      PsiTreeUtil.findChildrenOfType(ktFile, KtNamedFunction::class.java).flatMap { function ->
        val owner = PsiTreeUtil.getParentOfType(function, KtClassOrObject::class.java)?.fqName?.asString() ?: facade
        // Matches the short name alone, unlike the IDE's finder, which resolves the annotation and
        // also follows multipreview annotations.
        function.annotationEntries.filter { it.shortName?.asString() == "Preview" }.map { annotation ->
          val name = argument(annotation, "name")?.removeSurrounding("\"").orEmpty()
          val size = PreviewConfiguration(argument(annotation, "widthDp")?.toIntOrNull() ?: 360, argument(annotation, "heightDp")?.toIntOrNull() ?: 640)
          ComposePreviewElement<SmartPsiElementPointer<PsiElement>>(
            "$owner.${function.name}",
            PreviewDisplaySettings(name.ifEmpty { function.name.orEmpty() }),
            size,
            SmartPointerManager.getInstance(project).createSmartPsiElementPointer(annotation as PsiElement),
          )
        }
      }
    }

  private fun argument(annotation: KtAnnotationEntry, name: String): String? =
    annotation.valueArguments.firstOrNull { it.getArgumentName()?.asName?.asString() == name }?.getArgumentExpression()?.text
}

/** The layout file that hosts a preview in a render, backed by the preview's source file. */
class ComposeAdapterLightVirtualFile(name: String, content: String, val originFile: VirtualFile) : LightVirtualFile(name, content)
