package com.android.studio.ml.designer.compose.preview.agents.tools

import com.google.studiobot.agentsdk.utils.findVirtualFile
import com.google.studiobot.agentsdk.utils.navigateToPath
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiManager
import com.intellij.psi.SyntaxTraverser
import java.nio.file.Paths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.kotlin.psi.KtNamedFunction

/**
 * Navigates to the specified composable function in the given file.
 *
 * If the composable is not found, it falls back to opening the file.
 *
 * @param project The current [Project].
 * @param filePath The path to the file containing the composable.
 * @param composableName The name of the composable function to navigate to.
 */
suspend fun navigateToComposable(project: Project, filePath: String, composableName: String) {
  if (project.isDisposed) {
    return
  }

  // The project's own lookup is tried first; the raw path is resolved only if it fails, with a VFS
  // refresh off the UI thread, and a malformed path yields null instead of throwing.
  val virtualFile: VirtualFile? =
    findVirtualFile(filePath, project = project)
      ?: withContext(Dispatchers.IO) { runCatching { Paths.get(filePath) }.getOrNull()?.let { VfsUtil.findFile(it, true) } }

  if (virtualFile == null) {
    // No file was found, so the raw path is handed to the generic navigator instead.
    withContext(Dispatchers.EDT) { if (!project.isDisposed) navigateToPath(project, filePath) }
    return
  }

  val navigatable =
    readAction {
      // The project or file may be disposed or deleted while waiting for the read lock, so this is
      // rechecked before touching PSI.
      if (project.isDisposed || !virtualFile.isValid) return@readAction null
      val psiFile = PsiManager.getInstance(project).findFile(virtualFile) ?: return@readAction null

      // Find the first named function whose name matches the composable
      val composable =
        SyntaxTraverser.psiTraverser(psiFile)
          .filter(KtNamedFunction::class.java)
          .firstOrNull { it.name == composableName }
      (composable as? Navigatable)?.takeIf { it.canNavigate() } ?: (psiFile as? Navigatable)?.takeIf { it.canNavigate() }
    }

  // Navigation must run on the EDT, and the project is checked again because it may have closed
  // after the read action.
  withContext(Dispatchers.EDT) {
    if (project.isDisposed) return@withContext
    // With no PSI target, the file is still opened at its start.
    navigatable?.navigate(true) ?: OpenFileDescriptor(project, virtualFile).navigate(true)
  }
}
