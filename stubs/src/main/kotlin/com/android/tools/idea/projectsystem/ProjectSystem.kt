// Stand-in for the Android IDE's project system (com.android.tools.idea.projectsystem): the stand-in
// host reads the project's folder as it is, with no Gradle sync, so the project model is always
// up to date; an Android facet's source providers name its module's source folders and manifest.
package com.android.tools.idea.projectsystem

import com.intellij.idea.StandinModule
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.android.facet.AndroidFacet

/** The build system of an Android project (Gradle here). */
interface AndroidProjectSystem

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
}

/** The source folders of a facet's variants. */
class SourceProviders(val sources: List<VirtualFile>)

fun AndroidFacet.getSourceProviders(): SourceProviders =
  SourceProviders(listOf("java", "kotlin").mapNotNull { (module as? StandinModule)?.dir?.findFileByRelativePath("src/main/$it") })

/** The main source set of a facet's module: its manifest. */
class IdeaSourceProvider(val manifestFiles: List<VirtualFile>)

class SourceProviderManager private constructor(private val facet: AndroidFacet) {
  val sources: IdeaSourceProvider
    get() = IdeaSourceProvider(listOfNotNull((facet.module as? StandinModule)?.dir?.findFileByRelativePath("src/main/AndroidManifest.xml")))

  companion object {
    @JvmStatic fun getInstance(facet: AndroidFacet): SourceProviderManager = SourceProviderManager(facet)
  }
}

fun List<VirtualFile>.containsFile(file: VirtualFile): Boolean = any { VfsUtilCore.isAncestor(it, file, false) }
