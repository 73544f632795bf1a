// Stand-in for the platform's VirtualFile helpers (com.intellij.openapi.vfs): a file's PSI, its path
// as a java.nio Path.
package com.intellij.openapi.vfs

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.nio.file.Path
import java.nio.file.Paths

fun VirtualFile.findPsiFile(project: Project): PsiFile? = PsiManager.getInstance(project).findFile(this)

fun VirtualFile.toNioPathOrNull(): Path? = if (isInLocalFileSystem) runCatching { Paths.get(path) }.getOrNull() else null
