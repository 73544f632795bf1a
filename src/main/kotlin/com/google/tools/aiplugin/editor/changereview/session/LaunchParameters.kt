/*
 * Turns what a review should look at into LaunchParameters, or into a LaunchParameterFailure.
 * Three factories cover an agent's changes from a conversation, uncommitted local changes and
 * named Git commits. Each turns its raw changes into FileChange values, through CodeChangeService
 * or a given loader, and records the matching /review arguments. Failures carry a reason for the
 * user and a severity: WARNING when there is simply nothing to review, ERROR when the source
 * cannot be read.
 */
package com.google.tools.aiplugin.editor.changereview.session

import com.android.studio.ml.ChangeReviewEvent
import com.android.studio.ml.vcs.CodeChangeService
import com.android.tools.idea.studiobot.FileChange
import com.google.studiobot.agentsdk.trajectory.Severity
import com.google.tools.aiplugin.editor.changereview.model.CommitDetails
import com.intellij.dvcs.repo.StandinGitRepository
import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.changes.CurrentContentRevision
import java.nio.file.Path
import java.nio.file.Paths

/** What launching a review needs: the parameters, or why there are none. */
sealed interface LaunchParametersResult

/** Why a review can't start, shown with [severity]. */
data class LaunchParameterFailure(val reason: String, val severity: Severity) : LaunchParametersResult

/**
 * The changes a review covers and how it was asked for: [canonicalArguments] are the `/review`
 * arguments that name the same changes, [warning] a note to show beside the started review.
 */
class LaunchParameters(
  val fileChanges: List<FileChange>,
  val entryPoint: ChangeReviewEvent.EntryPoint,
  val canonicalArguments: List<String>,
  val isAutoReview: Boolean = false,
  val switchToConversation: Boolean = false,
  val targetFileContents: Map<Path, String> = emptyMap(),
  val warning: String? = null,
  val commits: List<CommitDetails> = emptyList(),
) : LaunchParametersResult {
  /** The same parameters, with the review conversation shown in the chat once it starts. */
  fun withSwitchToConversation(): LaunchParameters =
    LaunchParameters(fileChanges, entryPoint, canonicalArguments, isAutoReview, true, targetFileContents, warning, commits)

  companion object {
    /** The changes an agent made in conversation [sourceConversationId], as [loadChanges] gives them. */
    suspend fun forDrawerChanges(
      sourceConversationId: String,
      entryPoint: ChangeReviewEvent.EntryPoint,
      isAutoReview: Boolean,
      loadChanges: suspend () -> List<FileChange>,
    ): LaunchParameters = LaunchParameters(loadChanges(), entryPoint, listOf("--agentchanges"), isAutoReview)

    /** The project's uncommitted changes (untracked files too), only those under [paths] (relative to the project folder) when some are given. */
    suspend fun forLocalChanges(project: Project, paths: List<String>): LaunchParametersResult {
      val manager = ChangeListManager.getInstance(project)
      // Unversioned files are wrapped as changes with no before revision, so they are reviewed as
      // new files.
      val changes = manager.allChanges + manager.unversionedFilesPaths.map { Change(null, CurrentContentRevision(it)) }
      // With no base path, the roots resolve against an empty relative path.
      val base = Paths.get(project.basePath ?: "")
      val roots = paths.map { base.resolve(it).normalize() }
      // Uses the after revision, falling back to the before revision for deletions.
      fun Change.path() = Paths.get((afterRevision ?: beforeRevision)!!.file.path)
      // Path.startsWith compares whole name components. A root of src/app matches src/app/A.kt but
      // not src/application/B.kt. When no paths are given, every change is selected.
      val selected = if (roots.isEmpty()) changes else changes.filter { change -> roots.any { change.path().startsWith(it) } }
      if (selected.isEmpty()) return LaunchParameterFailure("There are no local changes to review.", Severity.WARNING)
      // For example, paths app and lib with changes only under app give the warning "No changes
      // under: lib", and the review still starts.
      val unmatched = roots.filter { root -> selected.none { it.path().startsWith(root) } }
      val warning = unmatched.takeIf { it.isNotEmpty() }?.joinToString(prefix = "No changes under: ") { base.relativize(it).toString() }
      val fileChanges = CodeChangeService.getInstance(project).fromChanges(selected)
      // The arguments repeat the paths as typed, not normalized.
      return LaunchParameters(fileChanges, ChangeReviewEvent.EntryPoint.AGENT_CHAT_PENDING_CHANGES, listOf("--local") + paths, warning = warning)
    }

    /** The changes of the commits [references] name, each against its first parent. */
    suspend fun forGitReferences(
      project: Project,
      references: List<String>,
      entryPoint: ChangeReviewEvent.EntryPoint,
      isAutoReview: Boolean,
    ): LaunchParametersResult {
      // Only the first Git repository is used when the project has several.
      val repository =
        VcsRepositoryManager.getInstance(project).repositories.filterIsInstance<StandinGitRepository>().firstOrNull()
          ?: return LaunchParameterFailure("The project is not in a Git repository.", Severity.ERROR)
      val commits = mutableListOf<CommitDetails>()
      val changes = mutableListOf<Change>()
      for (reference in references) {
        // One unknown reference fails the whole launch, and nothing from earlier references is
        // kept.
        val (commit, commitChanges) =
          repository.commitChanges(reference) ?: return LaunchParameterFailure("Unknown Git reference: $reference", Severity.ERROR)
        // Commits are recorded in the order the references are given.
        commits +=
          CommitDetails(commit.name, commit.shortMessage, commit.fullMessage, commit.authorIdent.name, commit.authorIdent.emailAddress, commit.authorIdent.`when`.time)
        changes += commitChanges
      }
      // The change list is empty only when every named commit has no changes.
      if (changes.isEmpty()) return LaunchParameterFailure("There are no changes in ${references.joinToString()} to review.", Severity.WARNING)
      val fileChanges = CodeChangeService.getInstance(project).fromChanges(changes)
      // targetFileContents leaves out files with no new content, such as deletions. If a path
      // appears twice, toMap keeps the last.
      return LaunchParameters(
        fileChanges,
        entryPoint,
        listOf("--git") + references,
        isAutoReview,
        // The files as the commits left them, for the suggestions' diffs to apply to.
        targetFileContents = fileChanges.mapNotNull { change -> change.newContent?.let { change.path to it } }.toMap(),
        commits = commits,
      )
    }
  }
}
