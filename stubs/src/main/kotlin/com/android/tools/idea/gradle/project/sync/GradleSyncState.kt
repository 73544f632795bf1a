// Stand-in for the Android IDE's Gradle sync (com.android.tools.idea.gradle.project.sync.GradleSyncState) and
// the project model it builds: the stand-in host reads the project's settings.gradle(.kts) and build files
// (included projects, Android plugins, project(":x") dependencies, src/<set> folders) into modules; a sync
// reads them again, and an edit of a read file since then makes a sync needed.
package com.android.tools.idea.gradle.project.sync

import com.intellij.mock.MockComponentManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.ThreeState
import java.io.File

class GradleSyncState private constructor(private val project: Project) {
  /**
   * This is always false here, while the IDE's sync state reports true while a sync is running.
   */
  val isSyncInProgress: Boolean get() = false

  /**
   * This is always false here, where the IDE's sync state reports whether the last sync failed.
   */
  fun lastSyncFailed(): Boolean = false

  /** YES when a settings or build file read by the last sync changed since. */
  val isSyncNeeded: ThreeState
    get() = if (StandinGradleBuild.of(project).isOutdated()) ThreeState.YES else ThreeState.NO

  /** Reads the project's Gradle files again. */
  fun sync(): StandinGradleBuild = StandinGradleBuild(project).also { project.putUserData(StandinGradleBuild.KEY, it) }

  companion object {
    /**
     * A new object is built on each call, where the IDE returns the project's single service. The
     * read model lives in the project's user data, so every instance still sees the same build.
     */
    @JvmStatic fun getInstance(project: Project): GradleSyncState = GradleSyncState(project)
  }
}

/** One Gradle project of the build: its path (":app"), folder, build file, the Android plugin it applies ("application", "library" or null), and the projects it depends on. */
class StandinGradleProject(val path: String, val dir: File, val buildFile: File?, val androidPlugin: String?, val dependencies: List<String>) {
  val isAndroid: Boolean get() = androidPlugin != null
}

/** A module of the model: a project's holder module (no [sourceSet]) or one of its source sets. */
class StandinGradleModule(private val project: Project, val gradleProject: StandinGradleProject, val sourceSet: String?, val build: StandinGradleBuild) :
  MockComponentManager(null, project), Module {
  val dir: File get() = if (sourceSet == null) gradleProject.dir else File(gradleProject.dir, "src/${folderOf(sourceSet)}")

  override fun getProject(): Project = project

  override fun getName(): String =
    listOfNotNull(project.name, gradleProject.path.trim(':').replace(':', '.').ifEmpty { null }, sourceSet).joinToString(".")

  /**
   * Every scope is empty here, unlike a platform module, whose scopes cover its files and,
   * depending on the method, its dependencies, libraries or dependents.
   */
  override fun getModuleScope(): GlobalSearchScope = GlobalSearchScope.EMPTY_SCOPE
  override fun getModuleWithLibrariesScope(): GlobalSearchScope = GlobalSearchScope.EMPTY_SCOPE
  override fun getModuleWithDependenciesScope(): GlobalSearchScope = GlobalSearchScope.EMPTY_SCOPE
  override fun getModuleWithDependenciesAndLibrariesScope(includeTests: Boolean): GlobalSearchScope = GlobalSearchScope.EMPTY_SCOPE
  override fun getModuleWithDependentsScope(): GlobalSearchScope = GlobalSearchScope.EMPTY_SCOPE
  override fun getModuleTestsWithDependentsScope(): GlobalSearchScope = GlobalSearchScope.EMPTY_SCOPE
  override fun getModuleRuntimeScope(includeTests: Boolean): GlobalSearchScope = GlobalSearchScope.EMPTY_SCOPE

  /** The existing source roots of the source set: its java, kotlin and resources folders. */
  val sourceRoots: List<File>
    get() = if (sourceSet == null) emptyList() else listOf("java", "kotlin", "resources").map { File(dir, it) }.filter { it.isDirectory }

  val isTest: Boolean get() = sourceSet != null && sourceSet != "main" && sourceSet != "testFixtures"

  companion object {
    /** The src/ folder of a source set: Android's unitTest lives in src/test. */
    fun folderOf(sourceSet: String): String = if (sourceSet == "unitTest") "test" else sourceSet
  }
}

/** The model of the project's Gradle build as last read. */
class StandinGradleBuild(project: Project) {
  val root = File(project.basePath!!)
  private val read = mutableMapOf<File, Long>()
  val projects: List<StandinGradleProject>
  val modules: List<StandinGradleModule>

  init {
    val settings = listOf("settings.gradle.kts", "settings.gradle").map { File(root, it) }.firstOrNull { it.isFile }
    val included = settings?.let { text(it) }?.lines().orEmpty()
      .filter { it.trim().startsWith("include") }
      .flatMap { line -> Regex("""["'](:?[\w.:-]+)["']""").findAll(line).map { it.groupValues[1].let { p -> if (p.startsWith(":")) p else ":$p" } } }
    projects = (listOf(":") + included).distinct().map { path ->
      val dir = if (path == ":") root else File(root, path.trim(':').replace(':', '/'))
      val buildFile = listOf("build.gradle.kts", "build.gradle").map { File(dir, it) }.firstOrNull { it.isFile }
      val text = buildFile?.let { text(it) }.orEmpty()
      StandinGradleProject(
        path, dir, buildFile,
        listOf("application", "library").firstOrNull { text.contains("android.$it") },
        Regex("""project\(\s*(?:path\s*[=:]\s*)?["'](:[\w.:-]+)["']""").findAll(text).map { it.groupValues[1] }.toList(),
      )
    }
    modules = projects.flatMap { p ->
      val sets =
        if (p.path == ":" && !File(p.dir, "src").isDirectory) emptyList()
        else if (p.isAndroid) listOf("main", "unitTest", "androidTest")
        else (listOf("main", "test") + (File(p.dir, "src").list()?.sorted().orEmpty())).distinct()
      listOf(StandinGradleModule(project, p, null, this)) + sets.map { StandinGradleModule(project, p, it, this) }
    }
  }

  private fun text(file: File): String = file.readText().also { read[file] = file.lastModified() }

  fun isOutdated(): Boolean = read.any { (file, time) -> file.lastModified() != time } ||
    listOf("settings.gradle.kts", "settings.gradle").any { File(root, it).isFile && File(root, it) !in read }

  fun project(path: String): StandinGradleProject? = projects.find { it.path == path }

  companion object {
    val KEY = Key.create<StandinGradleBuild>("standin.gradle.build")

    /** The model of [project]'s build, read on first use. */
    @JvmStatic fun of(project: Project): StandinGradleBuild = project.getUserData(KEY) ?: GradleSyncState.getInstance(project).sync()
  }
}
