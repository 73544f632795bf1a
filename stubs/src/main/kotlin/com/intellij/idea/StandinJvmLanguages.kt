// The stand-in host's Java and Kotlin support, as the IDE's Java and Kotlin plug-ins give it: .kt and
// .kts files parse to the core's Kotlin PSI, and the folders that hold the project's Java packages are
// source roots, so that Java references resolve; documents are saved to their files.
package com.intellij.idea

import com.intellij.core.CoreApplicationEnvironment
import com.intellij.core.JavaCoreProjectEnvironment
import com.intellij.mock.MockFileDocumentManagerImpl
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import org.jetbrains.kotlin.idea.KotlinFileType
import org.jetbrains.kotlin.parsing.KotlinParserDefinition

object StandinJvmLanguages {
  fun register(app: CoreApplicationEnvironment, project: JavaCoreProjectEnvironment, projectDir: Path) {
    app.registerFileType(KotlinFileType.INSTANCE, "kt;kts")
    app.registerParserDefinition(KotlinParserDefinition())
    for (root in StandinNameIndex.javaSourceRoots(projectDir)) {
      LocalFileSystem.getInstance().findFileByNioFile(root)?.let(project::addSourcesToClasspath)
    }
  }
}

/** Documents of local files, saved to their files on disk. */
class StandinFileDocumentManager : MockFileDocumentManagerImpl(null, { DocumentImpl(it, false, true) }) {
  override fun saveDocument(document: Document) {
    val file = getFile(document) ?: return
    if (file.isInLocalFileSystem) Files.writeString(Paths.get(file.path), document.text)
  }
}
