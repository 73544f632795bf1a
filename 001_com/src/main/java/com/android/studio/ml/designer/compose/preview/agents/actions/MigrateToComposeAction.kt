/*
 * Decides when the migrate-to-Compose AI action appears and, when it runs, builds a planning
 * prompt from the selected paths and passes it to startMigrationPlan on a background coroutine.
 * From the project view popup, every selected file must be a resource directory containing layout
 * XML, or a layout directory containing XML, and must not be in a library, a test source or the AI
 * exclusion list. From other places, the action depends on a project-wide scan of each Android
 * facet's non-test resource directories. That scan is cached on the project and recomputed after
 * root or VFS structure changes.
 */
package com.android.studio.ml.designer.compose.preview.agents.actions

import com.android.SdkConstants
import com.android.resources.ResourceFolderType
import com.android.studio.ml.StudioGeminiBundle
import com.android.studio.ml.designer.compose.preview.AnAiAction
import com.android.studio.ml.util.getCoroutineScope
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.SourceProviders
import com.android.tools.idea.res.IdeResourcesUtil
import com.android.tools.idea.studiobot.StudioBot
import com.intellij.facet.ProjectFacetManager
import com.intellij.notebook.editor.BackedVirtualFile
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.roots.ProjectRootModificationTracker
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiManager
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import icons.SmlIcons
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jetbrains.android.facet.AndroidFacet
import org.jetbrains.android.facet.AndroidRootUtil

/**
 * Cache slot on the project for the project-wide layout check; expiry follows the dependencies
 * given in hasLayoutResources.
 */
private val HAS_LAYOUT_RESOURCES_KEY = Key.create<CachedValue<Boolean>>("MigrateToComposeAction.hasLayoutResources")

class MigrateToComposeAction : AnAiAction(
  StudioGeminiBundle.message("designer.action.migrate.project.to.compose"),
  StudioGeminiBundle.message("designer.action.migrate.project.to.compose.description"),
  SmlIcons.AiAction) {


  // Update runs on a background thread, so the directory scans in isEnabledAndVisible stay off the
  // UI thread.
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  // The action can run without a single file in context; its targets come from the selection or
  // from the whole project.
  override fun isVirtualFileRequired() = false

  override fun isEnabledAndVisible(e: AnActionEvent): Boolean {
    // The flag is checked first, so no superclass or file checks run while the feature is off.
    if (!StudioFlags.STUDIOBOT_LAYOUT_TO_COMPOSE_MIGRATION_ENABLED.get()) return false
    if (!super.isEnabledAndVisible(e)) return false
    val project = e.project ?: return false


    if (e.place == ActionPlaces.PROJECT_VIEW_POPUP) {
      val virtualFiles = getVirtualFiles(e)

      // An empty selection hides the action here rather than falling back to the project-wide
      // check.
      if (virtualFiles.isEmpty()) {
        return false
      }

      val projectFileIndex = ProjectFileIndex.getInstance(project)
      val aiExcludeService = StudioBot.getInstance().aiExcludeService(project)

      // One failing entry hides the action, e.g. selecting res/layout together with res/values
      // fails, because values is neither a resource root nor a layout folder.
      return virtualFiles.all { virtualFile ->
        isLayoutOrResDirectoryWithLayouts(virtualFile, project)
        && !projectFileIndex.isInLibrary(virtualFile)
        && !ProjectSystemUtil.isTestFile(project, virtualFile)
        && !aiExcludeService.isFileExcluded(virtualFile)
      }
    } else {
      // Outside the project view, check the whole project for any XML layouts
      // in its resource directories. The result is cached.
      return hasLayoutResources(project)
    }
  }

  /**
   * Derives the list of target virtual files from the action's context selection.
   */
  private fun getVirtualFiles(e: AnActionEvent): List<VirtualFile> {
    // A multi-file selection wins; otherwise a single file is wrapped in an array; with neither,
    // the result is empty.
    val files = e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY) ?: getVirtualFile(e)?.let {
      arrayOf(it)
    } ?: return emptyList()
    // Backed virtual files are replaced by their origin file
    return files.map {
      if (it is BackedVirtualFile) it.originFile else it
    }
  }

  override fun performAiAction(e: AnActionEvent) {
    val project = e.project ?: return

    // We shouldn't hint the root path
    val virtualFiles = getVirtualFiles(e).filter { it.path != project.basePath }
    // e.g. /p/app/res and /p/lib/res give "Start planning my migration for: /p/app/res,
    // /p/lib/res".
    val selectionPaths = virtualFiles.joinToString(", ") { it.path }

    // Empty when nothing is selected or only the project root was, which falls back to the generic
    // prompt.
    val prompt = if (selectionPaths.isNotEmpty()) {
      "Start planning my migration for: $selectionPaths"
    } else {
      "Start planning my migration"
    }

    // Runs on Dispatchers.Default so the action's calling thread is not blocked.
    getCoroutineScope(project).launch(Dispatchers.Default) {
      startMigrationPlan(project, prompt)
    }
  }

  private fun hasLayoutResources(project: Project): Boolean {
    // The value is dropped when project roots change or files are created, deleted, moved or
    // renamed, so new layouts are noticed.
    return CachedValuesManager.getManager(project).getCachedValue(
      project,
      HAS_LAYOUT_RESOURCES_KEY,
      {
        val hasLayoutResources = computeHasLayoutResources(project)
        CachedValueProvider.Result.create(
          hasLayoutResources,
          ProjectRootModificationTracker.getInstance(project),
          VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS,
        )
      }, false)
  }

  // Returns on the first hit. For each facet it collects res directories from every variant's
  // source providers, the overlay directories and each content root's res child. The set removes
  // directories reported by several sources.
  private fun computeHasLayoutResources(project: Project): Boolean {
    // Looks for any .xml file in a layout directory of any resource directory.
    val psiManager = PsiManager.getInstance(project)
    val androidFacets = ProjectFacetManager.getInstance(project).getFacets(AndroidFacet.ID)

    for (androidFacet in androidFacets) {
      // Gather all resource directories
      val resDirs = mutableSetOf<VirtualFile>()

      // Source providers for all variants
      val providers = SourceProviders.getInstance(androidFacet).getAllVariantAllArtifactsSourceProviders()
      for (provider in providers) {
        resDirs.addAll(provider.resDirectories)
      }

      // Overlays
      resDirs.addAll(AndroidRootUtil.getResourceOverlayDirs(androidFacet))

      // Content roots 'res'
      for (contentRoot in ModuleRootManager.getInstance(androidFacet.module).contentRoots) {
        val resDir = contentRoot.findChild(SdkConstants.FD_RES)
        if (resDir != null) {
          val psiResDir = psiManager.findDirectory(resDir)
          // A res folder under a content root is only added if it is recognized as a resource
          // directory.
          if (psiResDir != null && IdeResourcesUtil.isResourceDirectory(psiResDir, true)) {
             resDirs.add(resDir)
          }
        }
      }

      // Check each non-test resource directory for layout xml files
      for (resDir in resDirs) {
        // Resource directories in test sources are skipped, so test-only layouts do not enable the
        // action.
        if (ProjectSystemUtil.isTestFile(project, resDir)) {
          continue
        }
        if (hasLayoutXmlFiles(resDir)) {
          return true
        }
      }
    }

    // Reached when there are no Android facets or none has layout XML.
    return false
  }

  /**
   * Returns true if the file is a directory in an Android module and either:
   * - it is a resource directory, and contains at least one layout xml file in any layout directory
   * - it is a layout directory (independent of variant) and contains at least one xml file
   */
  private fun isLayoutOrResDirectoryWithLayouts(file: VirtualFile, project: Project): Boolean {
    // Files outside Android modules are rejected before any PSI lookup.
    if (AndroidFacet.getInstance(file, project) == null) return false
    // findDirectory gives null for plain files, so a selected file never qualifies.
    val psiDir = PsiManager.getInstance(project).findDirectory(file) ?: return false
    // A resource root is searched through its layout folders, e.g. layout and layout-land; a
    // layout folder is checked for XML files directly.
    return if (IdeResourcesUtil.isResourceDirectory(psiDir, true)) {
      hasLayoutXmlFiles(file)
    } else if (isLayoutResourceSubdirectory(psiDir)) {
      hasXmlFiles(file)
    } else {
      false
    }
  }

  private fun isLayoutResourceSubdirectory(psiDir: PsiDirectory): Boolean =
   IdeResourcesUtil.isResourceSubdirectory(psiDir, ResourceFolderType.LAYOUT.getName(), true)

  // Looks one level down; folders such as layout-land map to LAYOUT, and null children count as no
  // match.
  private fun hasLayoutXmlFiles(file: VirtualFile): Boolean {
    return file.children?.any { childDir ->
      childDir.isDirectory && ResourceFolderType.getFolderType(childDir.name) == ResourceFolderType.LAYOUT && hasXmlFiles(childDir)
    } ?: false
  }

  // Only direct children are checked, with no recursion; the extension check ignores case, so
  // main.XML counts.
  private fun hasXmlFiles(file: VirtualFile): Boolean = file.children?.any { !it.isDirectory && it.extension.equals("xml", ignoreCase = true) } ?: false
}
