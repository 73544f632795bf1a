// Stand-in for the Android IDE's index of a project's Compose previews
// (com.android.tools.idea.compose.preview.service): the @Previews of the project's Kotlin files, read
// with the core's Kotlin PSI by AnnotationFilePreviewElementFinder each time the flow is collected.
package com.android.tools.idea.compose.preview.service

import com.android.tools.idea.compose.preview.AnnotationFilePreviewElementFinder
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPointerManager
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.util.PsiTreeUtil
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.jetbrains.kotlin.psi.KtNamedFunction

@Service(Service.Level.PROJECT)
class PreviewDefinitionProvider(private val project: Project) {
  /** A @Preview: its name, the function it annotates and the annotation. */
  class PreviewDefinition(val displayName: String, val functionPointer: SmartPsiElementPointer<PsiElement>, val annotationPointer: SmartPsiElementPointer<PsiElement>)

  /** The previews of each Kotlin file of the project. */
  val previews: Flow<Map<VirtualFile, List<PreviewDefinition>>> = flow {
    val files = readAction {
      val index = ProjectFileIndex.getInstance(project)
      buildList {
        ProjectRootManager.getInstance(project).contentRoots.forEach { root ->
          VfsUtilCore.iterateChildrenRecursively(root, { !index.isExcluded(it) && !it.name.startsWith(".") && it.name != "build" }) { if (it.extension == "kt") add(it); true }
        }
      }
    }
    emit(files.associateWith { file ->
      AnnotationFilePreviewElementFinder.findPreviewElements(project, file).mapNotNull { preview ->
        readAction {
          val annotation = preview.previewElementDefinition ?: return@readAction null
          val function = PsiTreeUtil.getParentOfType(annotation.element, KtNamedFunction::class.java) ?: return@readAction null
          PreviewDefinition(preview.displaySettings.name, SmartPointerManager.getInstance(project).createSmartPsiElementPointer(function as PsiElement), annotation)
        }
      }
    }.filterValues { it.isNotEmpty() })
  }
}
