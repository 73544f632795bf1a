// Stand-in for the Kotlin IDE plug-in's source roots of a module (org.jetbrains.kotlin.idea.util.getSourceRoots):
// the existing source folders of a stand-in Gradle model module.
package org.jetbrains.kotlin.idea.util

import com.android.tools.idea.gradle.project.sync.StandinGradleModule
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

/**
 * Gives an empty list for any module other than StandinGradleModule, unlike the plug-in.
 */
fun Module.getSourceRoots(): List<VirtualFile> =
  (this as? StandinGradleModule)?.sourceRoots.orEmpty().mapNotNull { LocalFileSystem.getInstance().refreshAndFindFileByIoFile(it) }
