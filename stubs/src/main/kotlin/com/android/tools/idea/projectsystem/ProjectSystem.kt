// Stand-in for the Android IDE's project system (com.android.tools.idea.projectsystem): the stand-in
// host reads the project's folder as it is, with no Gradle sync, so the project model is always
// up to date; an Android facet's source providers name its module's source folders and manifest.
package com.android.tools.idea.projectsystem

import com.intellij.idea.StandinModule
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.android.facet.AndroidFacet

interface ProjectSystemSyncManager {
  enum class SyncResult(val isSuccessful: Boolean) {
    SUCCESS(true),
    FAILURE(false),
    CANCELLED(false),
    SKIPPED(true),
    SKIPPED_DUE_TO_AUTO_SYNC_DISABLED(false),
    UNKNOWN(false),
  }

  val isSyncInProgress: Boolean

  fun getLastSyncResult(): SyncResult
}

object ProjectSystemUtil {
  private val FOLDER_PROJECT =
    object : ProjectSystemSyncManager {
      override val isSyncInProgress: Boolean = false

      override fun getLastSyncResult() = ProjectSystemSyncManager.SyncResult.SUCCESS
    }

  @JvmStatic fun getSyncManager(project: Project): ProjectSystemSyncManager = FOLDER_PROJECT

  /** Whether [file] is in a test source set (`src/test`, `src/androidTest`, `src/screenshotTest`...) of a module. */
  @JvmStatic fun isTestFile(project: Project, file: VirtualFile): Boolean = sourceSet(file)?.let { it.startsWith("test") || it.endsWith("Test") } == true

  /** Whether [file] is in a module's screenshot test source set, `src/screenshotTest`. */
  @JvmStatic fun isScreenshotTestFile(project: Project, file: VirtualFile): Boolean = sourceSet(file) == "screenshotTest"

  private fun sourceSet(file: VirtualFile): String? =
    generateSequence(file) { it.parent }.firstOrNull { it.parent?.name == "src" }?.name
}

/** The source folders of a facet's variants. */
class SourceProviders(val sources: List<VirtualFile>, private val facet: AndroidFacet? = null) {
  /** The source sets of all variants and artifacts: the main one, as the stand-in host's modules have no variants. */
  fun getAllVariantAllArtifactsSourceProviders(): List<IdeaSourceProvider> = listOfNotNull(facet?.let { SourceProviderManager.getInstance(it).sources })

  companion object {
    @JvmStatic fun getInstance(facet: AndroidFacet): SourceProviders = SourceProviders(facet.getSourceProviders().sources, facet)
  }
}

fun AndroidFacet.getSourceProviders(): SourceProviders =
  SourceProviders(listOf("java", "kotlin").mapNotNull { (module as? StandinModule)?.dir?.findFileByRelativePath("src/main/$it") })

/** The main source set of a facet's module: its manifest and resource folder. */
class IdeaSourceProvider(val manifestFiles: List<VirtualFile>, val resDirectories: List<VirtualFile> = emptyList())

class SourceProviderManager private constructor(private val facet: AndroidFacet) {
  val sources: IdeaSourceProvider
    get() = IdeaSourceProvider(listOfNotNull(mainManifestFile), listOfNotNull((facet.module as? StandinModule)?.dir?.findFileByRelativePath("src/main/res")))

  val mainManifestFile: VirtualFile?
    get() = (facet.module as? StandinModule)?.dir?.findFileByRelativePath("src/main/AndroidManifest.xml")

  companion object {
    @JvmStatic fun getInstance(facet: AndroidFacet): SourceProviderManager = SourceProviderManager(facet)
  }
}

fun List<VirtualFile>.containsFile(file: VirtualFile): Boolean = any { VfsUtilCore.isAncestor(it, file, false) }
