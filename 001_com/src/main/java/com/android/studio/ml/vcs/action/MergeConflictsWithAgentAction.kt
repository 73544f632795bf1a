/*
 * Adds an IDE action that passes merge-conflict resolution to a chat agent. `update` hides the
 * action when a feature flag is off or no project is found. Otherwise it enables the action only
 * when the chosen files, or, if nothing is chosen, the project's changes, contain a conflict.
 * `actionPerformed` repeats the same file choice, works out the repositories involved, closes the
 * merge UI it came from, and then builds a prompt on a background coroutine and submits it to a
 * new conversation. Both methods pick files through `getSelectedOrIncludedFilePaths`, which tries
 * UI sources in a fixed priority order.
 */
package com.android.studio.ml.vcs.action

import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.util.getCoroutineScope
import com.google.studiobot.ui.api.AgentTarget
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
import com.intellij.dvcs.repo.Repository
import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.openapi.vcs.actions.VcsContextUtil
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.changes.ui.ChangesBrowserNode
import com.intellij.openapi.vcs.changes.ui.ChangesListView
import com.intellij.openapi.vcs.merge.MergeResolveActionContext
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.vcs.commit.CommitWorkflowUi
import com.intellij.vcsUtil.VcsUtil
import javax.swing.tree.TreePath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MergeConflictsWithAgentAction : AnAction() {

  /**
   * Runs `update` on a background thread, so the repository and change-list queries in it do not
   * block the UI.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    super.update(e)

    // Checked first so nothing else is computed while the feature is off.
    if (!StudioBotFlags.getInstance().isMergeConflictsActionEnabled()) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    val mergeContext = e.getData(MergeResolveActionContext.KEY)
    // A missing context is allowed, for example when the action is invoked from a menu or a
    // changes view. Only a context that exists but reports itself invalid disables the action, and
    // visibility is left unchanged.
    if (mergeContext != null && !mergeContext.isContextValid) {
      e.presentation.isEnabled = false
      return
    }

    // Note: We allow the action to be relevant even if it's not a conflict so we can show in
    // context menus, and disable it below instead.
    val project = e.project ?: mergeContext?.project
    // The project comes from the event first and the merge context second; with neither, the
    // action is hidden rather than just disabled.
    if (project == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    e.presentation.isVisible = true

    val selectedFilePaths = getSelectedOrIncludedFilePaths(e, mergeContext)

    if (selectedFilePaths.isNotEmpty()) {
      // If selection exists, enable only if at least one selected file is in conflict.
      e.presentation.isEnabled = selectedFilePaths.any { filePath -> filePath.hasConflict(project) }
    } else {
      // If no selection, enable if there are any conflicting changes in the project.
      val conflictRepos = getRepositoriesWithConflicts(project)
      // Both conditions must hold: at least one repository is in one of the four states listed in
      // `getRepositoriesWithConflicts`, and at least one change is flagged conflicting. For
      // example, a rebasing repository with no conflicting change stays disabled.
      e.presentation.isEnabled =
        conflictRepos.isNotEmpty() && ChangeListManager.getInstance(project).allChanges.any { it.isConflicting }
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val mergeContext = e.getData(MergeResolveActionContext.KEY)

    if (mergeContext != null && !mergeContext.isContextValid) {
      return
    }

    // Repeats `update`'s checks, so the action returns silently in the same cases where it would
    // have been disabled.
    val project = e.project ?: mergeContext?.project ?: return
    val selectedFilePaths = getSelectedOrIncludedFilePaths(e, mergeContext)
    val repoManager = VcsRepositoryManager.getInstance(project)

    val conflictingSelectedFiles = getConflictingSelectedFiles(e, project, selectedFilePaths)

    // When conflicting files were found, the repositories are their owners, deduplicated so two
    // files in one repository give a single entry. Otherwise every repository in one of the four
    // states is used.
    val conflictRepos = if (conflictingSelectedFiles.isNotEmpty()) {
      conflictingSelectedFiles.mapNotNull { repoManager.getRepositoryForFile(it, true) }.distinct()
    } else {
      getRepositoriesWithConflicts(project)
    }

    // Returning here, before `closeSourceUi`, keeps the source dialog open when there is nothing
    // to send.
    if (conflictRepos.isEmpty()) {
      return
    }

    // Close the dialog or window we're triggering from.
    mergeContext?.closeSourceUi()

    // The prompt is built and submitted on `Dispatchers.Default` in the project's scope, using
    // lists that were computed before the launch.
    getCoroutineScope(project).launch(Dispatchers.Default) {
      val query = createPrompt(repoManager, conflictRepos, conflictingSelectedFiles)
      ChatInteractionService.getInstance(project)
        .submitQueryInToolWindow(query, target = ConversationTarget.NewConversation(AgentTarget.LastSelected))
    }
  }

  private fun createPrompt(
    repoManager: VcsRepositoryManager,
    conflictRepos: List<Repository>,
    conflictingSelectedFiles: List<FilePath>,
  ) : String {
    val repoPaths =
      conflictRepos.map { it.root.path }
    // One root `/a` gives "repository at `/a`"; two roots give "repositories at `/a`, `/b`".
    val repoString = if (repoPaths.size == 1) {
      "repository at `${repoPaths.first()}`"
    } else {
      "repositories at ${repoPaths.joinToString(", ") { "`$it`" }}"
    }
    // With files, the description ends in a bulleted list of paths; without files, it ends with a
    // period after the repository phrase.
    val targetDescription =
      if (conflictingSelectedFiles.isNotEmpty()) {
        val filesList =
          conflictingSelectedFiles.joinToString("\n") { filePath ->
            val repo = repoManager.getRepositoryForFile(filePath, true)
            val relativePath =
              if (repo != null) {
                // Paths are made relative to the repository root with '/' separators. For example,
                // root `/work/app` and file `/work/app/src/Main.kt` give `src/Main.kt`. The
                // absolute path is used when no relative path is returned.
                FileUtil.getRelativePath(repo.root.path, filePath.path, '/') ?: filePath.path
              } else {
                filePath.path
              }
            "- `$relativePath`"
          }
        "following file(s) in the git $repoString:\n$filesList"
      } else {
        "git $repoString."
      }
    // The prompt tells the agent to stage resolved files with `git add` only and not to continue a
    // rebase or cherry-pick.
    val query =
      "Please help me resolve the merge conflicts in the $targetDescription\n" +
      "\n" +
      "To ensure a high-quality merge, please follow these guidelines:\n" +
      "1. Examine the commit history for both branches involved in the conflict to understand the context and purpose of the changes on each side.\n" +
      "2. Analyze the conflicting code sections and strive to find a way to preserve the intent and functionality of both sets of changes, rather than simply choosing one over the other.\n" +
      "3. If you encounter behavioral conflicts or semantic ambiguities where both changes cannot be preserved automatically, use the `ask_user` tool to present the options and let me choose.\n" +
      "4. Once you have resolved the conflicts and staged the files with `git add`, please generate a short report summarizing:\n" +
      "   - What each side's changes were trying to achieve.\n" +
      "   - How you resolved the conflicts (including any decisions made).\n" +
      "   - Any potential areas of concern or testing recommendations.\n" +
      "\n" +
      "Only git add the resolved changes, do not continue a rebase or cherry-pick.\n" +
      "You don't need to create an implementation proposal for this; get straight to work.\n"
    return query
  }

  /**
   * Returns the first non-empty result from a fixed order of sources: merge context hints, then
   * the changes tree, then selected file paths, then selected changes, then commit workflow
   * inclusions. An empty list means nothing was chosen, and both callers then fall back to
   * project-wide repository checks.
   */
  private fun getSelectedOrIncludedFilePaths(e: AnActionEvent, mergeContext: MergeResolveActionContext?): List<FilePath> {
    val paths = mergeContext?.selectionHintFiles
    if (!paths.isNullOrEmpty()) {
      return paths.map { VcsUtil.getFilePath(it) }
    }

    // Try to get paths directly from ChangesListView to determine if changes are included or highlighted.
    (e.getData(ChangesListView.DATA_KEY))?.let { treeView ->
      // First try: get paths of included nodes (checkboxes).
      val includedPaths = treeView.includedSet.mapNotNull {
        mapUserObjectToFilePath(it)
      }
      // Second try: get paths of highlighted nodes (selection).
      val highlightedPaths = treeView.selectionPaths?.mapNotNull { path ->
        val node = path.lastPathComponent as? ChangesBrowserNode<*>
        mapUserObjectToFilePath(node?.userObject)
      } ?: emptyList()

      // Checked nodes win over highlighted ones, so while any checkbox is set, a different
      // highlighted selection is ignored.
      val treePaths = includedPaths.ifEmpty { highlightedPaths }
      if (treePaths.isNotEmpty()) {
        return treePaths
      }
    }

    // Otherwise fall back to checking selected file paths in the context.
    val mainPaths = VcsContextUtil.selectedFilePaths(e.dataContext)
    if (mainPaths.isNotEmpty()) {
      return mainPaths
    }

    // Finally, fall back to checking other data sources, such as selected changes.
    val selectedChanges = e.getData(VcsDataKeys.SELECTED_CHANGES)
    if (!selectedChanges.isNullOrEmpty()) {
      return selectedChanges.mapNotNull { it.safeFilePath() }
    }

    // If not, try checking if we are in commit mode.
    e.getData(VcsDataKeys.COMMIT_WORKFLOW_UI)?.let { commitWorkflowUi ->
      val includedPaths = commitWorkflowUi.includedChanges.mapNotNull { it.safeFilePath() } +
        commitWorkflowUi.includedUnversionedFiles
      if (includedPaths.isNotEmpty()) {
        return includedPaths
      }
    }

    return emptyList()
  }

  /**
   * Narrows the selection to conflicting files. It prefers conflicting entries among the event's
   * selected changes, and otherwise asks each selected path for its conflicting files.
   */
  private fun getConflictingSelectedFiles(
    e: AnActionEvent,
    project: Project,
    selectedFilePaths: List<FilePath>
  ): List<FilePath> {
    val selectedChanges = e.getData(VcsDataKeys.SELECTED_CHANGES)
    val conflictingSelectedChanges =
      selectedChanges
        ?.filter { it.isConflicting }
        ?.mapNotNull { it.safeFilePath() }
        ?: emptyList()

    // Keeps a conflicting change when it lies at or under some selected path. For example,
    // selecting the directory `/p/src` keeps a conflicting change at `/p/src/A.kt`.
    val filePathsFromChanges =
      conflictingSelectedChanges.filter { changePath ->
        selectedFilePaths.any { selectionPath ->
          changePath == selectionPath || changePath.isUnder(selectionPath, /* strict= */ false)
        }
      }

    if (filePathsFromChanges.isNotEmpty()) {
      return filePathsFromChanges
    }
    // `distinct` removes duplicates when several selected paths yield the same file.
    return selectedFilePaths.flatMap { filePath -> filePath.getConflictingFiles(project) }.distinct()
  }

  /**
   * Converts a tree node's user object to a path; unknown types give null so callers' `mapNotNull`
   * skips them.
   */
  private fun mapUserObjectToFilePath(userObject: Any?): FilePath? {
    return when (userObject) {
      null -> null
      is Change -> userObject.safeFilePath()
      is VirtualFile -> VcsUtil.getFilePath(userObject)
      is FilePath -> userObject
      else -> null
    }
  }

  /**
   * Only the repository state is inspected here, not individual files: a repository counts when it
   * is merging, rebasing, grafting or reverting.
   */
  private fun getRepositoriesWithConflicts(project: Project): List<Repository> {
    val repoManager = VcsRepositoryManager.getInstance(project)
    return repoManager.repositories.filter {
      it.state == Repository.State.MERGING || it.state == Repository.State.REBASING ||
        it.state == Repository.State.GRAFTING || it.state == Repository.State.REVERTING
    }
  }
}
