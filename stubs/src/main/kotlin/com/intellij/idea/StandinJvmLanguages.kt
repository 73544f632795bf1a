// The stand-in host's Java and Kotlin support, as the IDE's Java and Kotlin plug-ins give it: .kt and
// .kts files parse to the core's Kotlin PSI, and the folders that hold the project's Java packages are
// source roots, so that Java references resolve and JavaPsiFacade finds their classes; documents are saved to their files.
package com.intellij.idea

import com.intellij.core.CoreApplicationEnvironment
import com.intellij.core.JavaCoreProjectEnvironment
import com.intellij.lang.jvm.facade.JvmElementProvider
import com.intellij.mock.MockFileDocumentManagerImpl
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.pom.java.InternalPersistentJavaLanguageLevelReaderService
import com.intellij.psi.JavaModuleSystem
import com.intellij.psi.PsiElementFinder
import com.intellij.psi.impl.PsiElementFinderImpl
import com.intellij.psi.impl.PsiManagerEx
import com.intellij.psi.impl.file.impl.FileManagerImpl
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.kotlin.idea.KotlinFileType
import org.jetbrains.kotlin.parsing.KotlinParserDefinition

object StandinJvmLanguages {
  fun register(app: CoreApplicationEnvironment, project: JavaCoreProjectEnvironment, projectDir: Path) {
    app.registerFileType(KotlinFileType.INSTANCE, "kt;kts")
    app.registerParserDefinition(KotlinParserDefinition())
    CoreApplicationEnvironment.registerExtensionPoint(project.project.extensionArea, PsiElementFinder.EP.name, PsiElementFinder::class.java)
    PsiElementFinder.EP.getPoint(project.project).registerExtension(PsiElementFinderImpl(project.project), project.parentDisposable)
    // A Java reference into another file finds its class through the JVM element providers and module systems (none
    // here), reading the file's language level, of which none is saved.
    CoreApplicationEnvironment.registerExtensionPoint(project.project.extensionArea, JvmElementProvider.EP_NAME, JvmElementProvider::class.java)
    CoreApplicationEnvironment.registerApplicationExtensionPoint(JavaModuleSystem.EP_NAME, JavaModuleSystem::class.java)
    app.registerApplicationService(InternalPersistentJavaLanguageLevelReaderService::class.java, InternalPersistentJavaLanguageLevelReaderService.DefaultImpl())
    for (root in StandinNameIndex.javaSourceRoots(projectDir)) {
      LocalFileSystem.getInstance().findFileByNioFile(root)?.let(project::addSourcesToClasspath)
    }
  }
}

/**
 * Documents of local files, one per path (the core's file system makes a new file object per lookup), saved to their files
 * on disk (the file's PSI following the saved text) and reloaded when a refresh finds their files changed.
 */
class StandinFileDocumentManager : MockFileDocumentManagerImpl(null, { DocumentImpl(it, false, true) }) {
  private val documents = ConcurrentHashMap<String, Document>()

  override fun getDocument(file: VirtualFile): Document? {
    if (!file.isInLocalFileSystem) return super.getDocument(file)
    return documents[file.path] ?: super.getDocument(file)?.let { documents.putIfAbsent(file.path, it) ?: it }
  }

  override fun getCachedDocument(file: VirtualFile): Document? =
    if (file.isInLocalFileSystem) documents[file.path] else super.getCachedDocument(file)

  override fun saveDocument(document: Document) {
    val file = getFile(document) ?: return
    if (file.isInLocalFileSystem) Files.writeString(Paths.get(file.path), document.text)
    reloadPsi(file)
  }

  override fun reloadFromDisk(document: Document, project: Project?) {
    val path = getFile(document)?.takeIf { it.isInLocalFileSystem }?.let { Paths.get(it.path) } ?: return
    val text = if (Files.isRegularFile(path)) StringUtil.convertLineSeparators(Files.readString(path)) else return
    if (text != document.text) document.setText(text)
  }

  companion object {
    /** The file's PSI follows its new text (its document's, or without one the disk's), as the IDE's PSI listener reloads it. */
    fun reloadPsi(file: VirtualFile) {
      val files = StandinHost.current?.let { PsiManagerEx.getInstanceEx(it.project).fileManager as FileManagerImpl } ?: return
      files.findCachedViewProvider(file)?.let { files.reloadPsiAfterTextChange(it, file) }
    }
  }
}
