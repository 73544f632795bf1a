// Stand-in for the platform's DVCS repositories (com.intellij.dvcs.repo: Repository,
// VcsRepositoryManager): the Git repository that holds the project folder, read with JGit (its
// state, its working tree's status against HEAD, HEAD's files, a commit's changes).
package com.intellij.dvcs.repo

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vcs.changes.ByteBackedContentRevision
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.CurrentContentRevision
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import com.intellij.openapi.vcs.changes.SimpleContentRevision
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.lib.AbbreviatedObjectId
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.EmptyTreeIterator
import org.eclipse.jgit.util.io.DisabledOutputStream
import org.eclipse.jgit.lib.RepositoryState
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.TreeWalk

interface Repository {
  val root: VirtualFile
  val state: State

  enum class State {
    NORMAL,
    MERGING,
    REBASING,
    GRAFTING,
    REVERTING,
  }
}

class VcsRepositoryManager private constructor(private val project: Project) {
  /** The repository whose working tree holds the project folder, if any. */
  val repositories: List<Repository>
    get() {
      val base = project.basePath ?: return emptyList()
      val builder = FileRepositoryBuilder().findGitDir(File(base))
      val workTree = builder.gitDir?.parentFile ?: return emptyList()
      return listOfNotNull(LocalFileSystem.getInstance().findFileByIoFile(workTree)?.let(::StandinGitRepository))
    }

  /**
   * The quick flag is ignored here.
   */
  fun getRepositoryForFile(file: FilePath, quick: Boolean): Repository? = repositories.firstOrNull { file.isUnder(FilePath(it.root.path, true), false) }

  companion object {
    /**
     * Builds a new manager on every call, and its repositories search the disk again on every
     * read, where the platform keeps one manager per project.
     */
    @JvmStatic fun getInstance(project: Project): VcsRepositoryManager = VcsRepositoryManager(project)
  }
}

/** A Git repository with its working tree at [root]. */
class StandinGitRepository(override val root: VirtualFile) : Repository {
  private fun <T> open(block: (org.eclipse.jgit.lib.Repository) -> T): T = Git.open(File(root.path)).use { block(it.repository) }

  override val state: Repository.State
    get() =
      when (open { it.repositoryState }) {
        RepositoryState.MERGING, RepositoryState.MERGING_RESOLVED -> Repository.State.MERGING
        RepositoryState.REBASING, RepositoryState.REBASING_MERGE, RepositoryState.REBASING_INTERACTIVE, RepositoryState.REBASING_REBASING, RepositoryState.APPLY -> Repository.State.REBASING
        RepositoryState.CHERRY_PICKING, RepositoryState.CHERRY_PICKING_RESOLVED -> Repository.State.GRAFTING
        RepositoryState.REVERTING, RepositoryState.REVERTING_RESOLVED -> Repository.State.REVERTING
        else -> Repository.State.NORMAL
      }

  private fun path(relative: String) = FilePath("${root.path}/$relative", false)

  /** The working tree's changes against HEAD, conflicted files (unmerged index entries) marked so. */
  fun changes(): List<Change> = open { repo ->
    val status = Git(repo).status().call()
    val head = repo.resolve("HEAD^{tree}")
    fun headRevision(relative: String): ByteBackedContentRevision? {
      head ?: return null
      val bytes = TreeWalk.forPath(repo, relative, head)?.use { repo.open(it.getObjectId(0)).bytes } ?: return null
      return HeadRevision(path(relative), bytes)
    }
    val paths = (status.uncommittedChanges + status.conflicting).toSortedSet()
    paths.map { relative ->
      val after = if (relative in status.removed || relative in status.missing) null else CurrentContentRevision(path(relative))
      Change(headRevision(relative), after, FileStatus.MERGED_WITH_CONFLICTS.takeIf { relative in status.conflicting })
    }
  }

  /** The commit [ref] names with its changes against its first parent (all its files for a first commit); null when [ref] names none. */
  fun commitChanges(ref: String): Pair<RevCommit, List<Change>>? = open { repo ->
    val id = repo.resolve("$ref^{commit}") ?: return@open null
    RevWalk(repo).use { walk ->
      val commit = walk.parseCommit(id)
      val parent = commit.parents.firstOrNull()?.let { walk.parseCommit(it) }
      val reader = repo.newObjectReader()
      val formatter = DiffFormatter(DisabledOutputStream.INSTANCE).apply { setRepository(repo) }
      val entries = formatter.scan(parent?.let { CanonicalTreeParser(null, reader, it.tree) } ?: EmptyTreeIterator(), CanonicalTreeParser(null, reader, commit.tree))
      fun revision(relative: String, blob: AbbreviatedObjectId, revision: String) =
        SimpleContentRevision(repo.open(blob.toObjectId()).bytes.toString(Charsets.UTF_8), path(relative), revision)
      commit to
        entries.map {
          Change(
            if (it.changeType == DiffEntry.ChangeType.ADD) null else revision(it.oldPath, it.oldId, parent!!.name),
            if (it.changeType == DiffEntry.ChangeType.DELETE) null else revision(it.newPath, it.newId, commit.name),
          )
        }
    }
  }

  /** The files Git doesn't track and doesn't ignore. */
  fun unversionedFiles(): List<FilePath> = open { repo -> Git(repo).status().call().untracked.sorted().map(::path) }

  private class HeadRevision(private val file: FilePath, private val bytes: ByteArray) : ByteBackedContentRevision {
    override fun getContent() = bytes.toString(Charsets.UTF_8)

    override fun getContentAsBytes() = bytes

    override fun getFile() = file

    override fun getRevisionNumber() = "HEAD"
  }
}
