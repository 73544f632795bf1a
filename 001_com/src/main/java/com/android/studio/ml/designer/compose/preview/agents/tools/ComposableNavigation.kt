package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.agentsdk.utils.navigateToPath
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiManager
import com.intellij.psi.SyntaxTraverser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.kotlin.psi.KtNamedFunction
import java.nio.file.Paths
import kotlin.coroutines.CoroutineContext

/**
 * Opens the file holding composableName and moves the caret to it; returns quietly when the
 * project is already disposed.
 */
suspend fun navigateToComposable(
  project: Project,
  filePath: String,
  composableName: String,
  ioDispatcher: CoroutineContext = Dispatchers.IO,
  edtDispatcher: CoroutineContext = Dispatchers.EDT,
) {
  if (project.isDisposed) return

  // Fall back to resolving as an NIO path on IO when findVirtualFile finds nothing.
  val virtualFile =
    findVirtualFile(filePath, project = project)
      ?: withContext(ioDispatcher) {
        // A malformed path makes Paths.get throw, so runCatching turns that into null instead of
        // failing navigation.
        runCatching { Paths.get(filePath) }.getOrNull()?.let { VfsUtil.findFile(it, true) }
      }

  if (virtualFile == null) {
    // Fall back to path navigation when no backing VirtualFile exists.
    withContext(edtDispatcher) {
      if (!project.isDisposed) {
        navigateToPath(project = project, pathOrUrl = filePath)
      }
    }
    // Returns here because the PSI lookup below needs a VirtualFile.
    return
  }

  // Resolve the PSI-backed navigation target under a read action.
  val navigatable =
    readAction {
      if (project.isDisposed || !virtualFile.isValid) return@readAction null

      val psiFile = PsiManager.getInstance(project).findFile(virtualFile) ?: return@readAction null

      // Only the first function with a matching name is taken, so overloads or same-named nested
      // functions resolve to whichever the traversal meets first.
      val targetFunction =
        SyntaxTraverser.psiTraverser(psiFile)
          .filter(KtNamedFunction::class.java)
          .firstOrNull { function -> function.name == composableName }

      // Prefer the named function when it can be navigated to, otherwise fall back to the file.
      if (targetFunction is Navigatable && targetFunction.canNavigate()) {
        return@readAction targetFunction
      }

      if (psiFile is Navigatable && psiFile.canNavigate()) {
        return@readAction psiFile
      }

      // Null here makes the EDT step open the file at its start.
      return@readAction null
    }

  // Always perform final navigation on EDT and re-check validity, since the project or file may
  // have changed while the target was being resolved.
  withContext(edtDispatcher) {
    if (project.isDisposed || !virtualFile.isValid) return@withContext

    if (navigatable != null) {
      navigatable.navigate(true)
    } else {
      OpenFileDescriptor(project, virtualFile).navigate(true)
    }
  }
}
