// Stand-in for the IDE's name indexes of Java and Kotlin code (the "go to class" and "go to symbol"
// indexes of the Java and Kotlin plug-ins): the declarations of the project's .java and .kt files,
// parsed with the core's Java and Kotlin PSI, by name. A file is parsed again when it changes on disk.
package com.intellij.idea

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiField
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.util.PsiTreeUtil
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.extension
import kotlin.io.path.name
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtTypeAlias

/**
 * Declarations come from a walk of the folder below the project's base path. They do not come from
 * the module model's source roots or from libraries, while the IDE's indexes also hold library
 * classes. The walk skips hidden folders and folders named build, out, target and node_modules,
 * and stops at 20,000 files. Each call to classes or symbols walks the folder again and parses a
 * file again only when its modified time or size has changed.
 */
class StandinNameIndex private constructor(private val project: Project) {
  private class Parsed(val stamp: Pair<Long, Long>, val classes: List<PsiNamedElement>, val symbols: List<PsiNamedElement>)

  private val files = ConcurrentHashMap<Path, Parsed>()

  /** The classes (Java classes, Kotlin classes, objects and type aliases) of the project. */
  fun classes(): List<PsiNamedElement> = parsed().flatMap { it.classes }

  /** The members and top-level functions and properties of the project. */
  fun symbols(): List<PsiNamedElement> = parsed().flatMap { it.symbols }

  private fun parsed(): List<Parsed> {
    val root = project.basePath?.let { Paths.get(it) } ?: return emptyList()
    val sources = sourceFiles(root)
    files.keys.retainAll(sources.toSet())
    return sources.mapNotNull { path ->
      val stamp = runCatching { Files.getLastModifiedTime(path).toMillis() to Files.size(path) }.getOrNull() ?: return@mapNotNull null
      files[path]?.takeIf { it.stamp == stamp } ?: parse(path, stamp)?.also { files[path] = it }
    }
  }

  private fun parse(path: Path, stamp: Pair<Long, Long>): Parsed? {
    val file = LocalFileSystem.getInstance().findFileByNioFile(path) ?: return null
    return com.intellij.openapi.application.runReadAction {
      val psi = PsiManager.getInstance(project).findFile(file) ?: return@runReadAction null
      val classes = mutableListOf<PsiNamedElement>()
      val symbols = mutableListOf<PsiNamedElement>()
      PsiTreeUtil.processElements(psi) { element ->
        when (element) {
          is PsiClass, is KtClassOrObject, is KtTypeAlias -> if ((element as PsiNamedElement).name != null) classes += element
          is PsiMethod, is PsiField -> symbols += element as PsiNamedElement
          is KtNamedFunction -> if (!element.isLocal) symbols += element
          is KtProperty -> if (!element.isLocal) symbols += element
          is KtParameter -> if (element.hasValOrVar()) symbols += element
        }
        true
      }
      Parsed(stamp, classes, symbols)
    }
  }

  companion object {
    private val SKIPPED = setOf("build", "out", "target", "node_modules")
    private const val MAX_FILES = 20_000
    private val indexes = ConcurrentHashMap<Project, StandinNameIndex>()

    fun getInstance(project: Project): StandinNameIndex = indexes.computeIfAbsent(project) { StandinNameIndex(it) }

    /** The .java and .kt files below [root], outside hidden and build folders. */
    fun sourceFiles(root: Path): List<Path> {
      if (!Files.isDirectory(root)) return emptyList()
      val result = mutableListOf<Path>()
      Files.walkFileTree(root, object : java.nio.file.SimpleFileVisitor<Path>() {
        override fun preVisitDirectory(dir: Path, attrs: java.nio.file.attribute.BasicFileAttributes) =
          if (dir != root && (dir.name.startsWith(".") || dir.name in SKIPPED)) java.nio.file.FileVisitResult.SKIP_SUBTREE
          else java.nio.file.FileVisitResult.CONTINUE

        override fun visitFile(file: Path, attrs: java.nio.file.attribute.BasicFileAttributes): java.nio.file.FileVisitResult {
          if (file.extension == "java" || file.extension == "kt") result.add(file)
          return if (result.size >= MAX_FILES) java.nio.file.FileVisitResult.TERMINATE else java.nio.file.FileVisitResult.CONTINUE
        }
      })
      return result
    }

    /** The folders that hold the project's Java packages: each .java file's folder less its package's folders. */
    fun javaSourceRoots(root: Path): Set<Path> =
      sourceFiles(root).filter { it.extension == "java" }.mapNotNullTo(linkedSetOf()) { file ->
        val pkg = runCatching { Files.readAllLines(file) }.getOrNull()
          ?.firstNotNullOfOrNull { PACKAGE.matchEntire(it.trim())?.groupValues?.get(1) }.orEmpty()
        var dir: Path? = file.parent
        for (part in pkg.split('.').filter { it.isNotEmpty() }.asReversed()) dir = dir?.takeIf { it.name == part }?.parent
        dir
      }

    private val PACKAGE = Regex("""package\s+([\w.]+)\s*;?.*""")

    /** Whether [element] is one of the index's declarations that a search scope lets through. */
    internal fun inScope(element: PsiElement, scope: com.intellij.psi.search.GlobalSearchScope?): Boolean {
      val file = element.containingFile?.virtualFile ?: return false
      return scope == null || runCatching { scope.contains(file) }.getOrDefault(true)
    }
  }
}
