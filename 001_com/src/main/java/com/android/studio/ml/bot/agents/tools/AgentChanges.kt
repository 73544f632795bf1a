/*
 * Tracks edits made to files as a per-file history of versions and can undo them. An AgentChanges
 * maps each VirtualFile to a ChangedFile, whose versions list starts with a snapshot of the
 * original text; each record call appends the full new text plus the smallest changed span, found
 * by trimming the common prefix and suffix. Offsets can be moved between versions with
 * adjustOffset, which feeds the explanation line numbers. Restoring undoes versions newest first
 * on the document text, inside a write action on uiDispatcher. If any file fails, the restore
 * clears all remaining histories and throws one combined RevertFilesException.
 */
package com.android.studio.ml.bot.agents.tools

import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.getDiffInfo
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.toNioPathOrNull
import com.intellij.util.containers.tail
import java.nio.file.InvalidPathException
import java.nio.file.Paths
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting

/**
 * Emptiness, size and iteration count only entries whose isModified is true, so an entry created
 * by getChangesFor for an existing file but never recorded is ignored.
 */
class AgentChanges(private val uiDispatcher: CoroutineContext = Dispatchers.EDT) : Iterable<AgentChanges.ChangedFile> {
    /**
     * Clears each file's history down to its original snapshot before dropping the entries
     * themselves.
     */
    fun clear() {
        changedFiles.values.forEach { it.clear() }
        changedFiles.clear()
    }

    val isEmpty: Boolean
        get() = !isNotEmpty

    val isNotEmpty: Boolean
        get() = changedFiles.values.any { it.isModified }

    val size: Int
        get() = changedFiles.values.count { it.isModified }

    /**
     * Passes a snapshot of the keys, because restoring removes successful entries from
     * changedFiles.
     */
    suspend fun restoreAll() {
        restoreVirtualFiles(changedFiles.keys.toList())
    }

    /**
     * Exception thrown when we failed to revert one or more files.
     */
    class RevertFilesException(
        val notReverted: List<ChangedFile>,
        val alreadyReverted: List<ChangedFile>,
        val description: String,
    ) : RuntimeException()

    /**
     * One entry in a file's history: contents is the whole text after the edit, and offset, before
     * and after describe the minimal replacement made on base.contents to get it.
     */
    class ChangedFileVersion(
        val base: ChangedFileVersion?,
        val contents: String,
        val offset: Int,
        val before: String,
        val after: String,
        val explanation: String?,
        val diffOutput: String,
    ) {
        override fun toString(): String = diffOutput
    }

    /**
     * Description of a number of offset-specific code changes
     * applied against a base, tracking an edit history so e.g. it is possible to undo changes as well.
     */
    class ChangedFile(var file: VirtualFile, val original: String?) {
        /**
         * Index 0 is a synthetic version with empty before and after equal to the original text
         * (empty for a new file), so count is versions.size - 1.
         */
        val versions: MutableList<ChangedFileVersion> = mutableListOf(
            ChangedFileVersion(
                base = null,
                offset = 0,
                before = "",
                after = original ?: "",
                contents = original ?: "",
                explanation = null,
                diffOutput = computeUnifiedDiff(
                    fromFileContent = "",
                    toFileContent = original ?: ""
                )
            )
        )

        /** Replaces versions array with just one representing the original file. */
        fun clear() {
            val first = versions.first()
            versions.clear()
            versions.add(first)
        }

        val isNewFile: Boolean
            get() = original == null

        /**
         * A new file counts as modified even before any revision is recorded.
         */
        val isModified: Boolean
            get() = versions.size > 1 || isNewFile

        /** Contents that are being applied in the last version */
        fun contents(): String {
            return versions.last().contents
        }

        /** Number of revisions of this file */
        val count: Int
            get() = versions.size - 1

        /**
         * Compares against every version, including the original, so recording text that matches
         * any earlier state is rejected by record.
         */
        fun contains(contents: String): Boolean {
            return versions.any { it.contents == contents }
        }

        /**
         * Adjust the given offset, defined as being computed in terms of the given [version]'s
         * content, and update it such that it is the equivalent for the last version of the content.
         */
        fun getCurrentOffset(offset: Int, version: ChangedFileVersion): Int {
            // indexOf uses equals, which for ChangedFileVersion is identity, so only a version
            // object taken from this list gives a meaningful index.
            val versionIndex = versions.indexOf(version)

            return adjustOffset(offset, versionIndex, versions.size - 1)
        }

        /**
         * Adjust the given [offset] which is defined with respect to [startingRevision], to account for
         * insertions and deletions that happened in revisions before the given [endingRevision].
         */
        fun adjustOffset(offset: Int, startingRevision: Int, endingRevision: Int): Int {
            // Going forward, each later version shifts the offset by its length change when the
            // offset lies after the start and at or past the end of its replaced span; e.g. offset
            // 10 with a version at offset 2 replacing "ab" by "xyz" becomes 11. Going backward
            // subtracts the same deltas from startingRevision down to endingRevision + 1; when the
            // two revisions are equal the offset is returned unchanged.
            var adjusted = offset
            if (startingRevision < endingRevision) {
                var i = startingRevision + 1
                while (i <= endingRevision) {
                    val v = versions[i]
                    if (adjusted > v.offset && adjusted >= v.offset + v.before.length) {
                        adjusted += v.after.length - v.before.length
                    }
                    i++
                }
            } else {
                var i = startingRevision
                while (i >= endingRevision + 1) {
                    val v = versions[i]
                    if (adjusted > v.offset && adjusted >= v.offset + v.before.length) {
                        adjusted -= v.after.length - v.before.length
                    }
                    i--
                }
            }
            return adjusted
        }

        /** Add a new version to the file. */
        fun record(
            contents: String,
            base: ChangedFileVersion = versions.last(),
            diff: String? = null,
            explanation: String? = null,
        ): Boolean {
            // Treats the whole base text as replaced by the new text at offset 0; the trimming in
            // the main record then narrows this to the changed span.
            return record(contents, base, 0, base.contents, contents, explanation, diff)
        }

        /** Add a new version to the file. */
        fun record(
            offset: Int,
            replace: String,
            with: String,
            explanation: String? = null,
            diff: String? = null,
            fileContents: String? = null,
        ): Boolean {
            val base = versions.last()
            // A supplied fileContents is used as the text being edited without checking it;
            // otherwise the base text must contain replace at offset, or error throws
            // IllegalStateException.
            val before = fileContents ?: run {
                val baseContents = base.contents
                if (!baseContents.startsWith(replace, offset)) {
                    error("Invalid offset; expected contents not found at $offset")
                }
                baseContents
            }

            val prefix = before.substring(0, offset)
            val suffix = before.substring(offset + replace.length)

            val contents = "$prefix$with$suffix"

            return record(contents, base, offset, replace, with, explanation, diff)
        }

        /**
         * Add a new version to the file.
         */
        fun record(
            contents: String,
            base: ChangedFileVersion = versions.last(),
            offset: Int,
            replace: String,
            with: String,
            explanation: String? = null,
            diff: String? = null,
        ): Boolean {
            // Returns false and adds nothing when these contents already appear in the history.
            if (contains(contents)) {
                return false
            }

            val diffOutput = diff ?: computeUnifiedDiff(base.contents, contents)
            // Trims the common prefix, then the common suffix, without letting the suffix cross
            // the prefix. E.g. replace "abcXdef" with "abcYYdef" gives prefix 3, oldEnd 4, newEnd
            // 5, so the version stores before "X", after "YY" at offset + 3.
            var prefix = 0
            var oldEnd = replace.length
            var newEnd = with.length
            while (prefix < replace.length && prefix < with.length && replace[prefix] == with[prefix]) {
                prefix++
            }
            if (prefix < replace.length) {
                while (oldEnd > prefix && newEnd > prefix && replace[oldEnd - 1] == with[newEnd - 1]) {
                    oldEnd--
                    newEnd--
                }
            }

            val replaced = replace.substring(prefix, oldEnd)
            val inserted = with.substring(prefix, newEnd)
            val version = ChangedFileVersion(
                base = base,
                offset = offset + prefix,
                before = replaced,
                after = inserted,
                contents = contents,
                explanation = explanation,
                diffOutput = diffOutput
            )

            versions.add(version)

            return true
        }

        /** Restores the contents of the [VirtualFile] to its original content. */
        internal fun restoreInWriteAction(): Boolean {
            // Returns false without touching the history when there is no document, or when the
            // text already equals the original; the caller only clears histories that return true.
            val document = FileDocumentManager.getInstance().getDocument(file) ?: return false
            var current = document.text
            if (current != original) {
                // Versions are popped newest first, so each undo sees the text as it was right
                // after that edit. The document is written only after the loop, so a throw leaves
                // it unchanged, although the popped versions are already gone.
                while (versions.size > 1) {
                    val version = versions.removeLast()
                    current = when {
                        // The fast path requires the inserted text at its recorded offset; a
                        // zero-length after at the very end of the text (an edit that cut the
                        // file's end) takes it too.
                        current.length >= version.offset && current.startsWith(version.after, version.offset) -> {
                            current.substring(0, version.offset) +
                                    version.before +
                                    current.substring(version.offset + version.after.length)
                        }

                        version.after.isEmpty() || !current.contains(version.after) -> {
                            throw RevertFilesException(
                                notReverted = listOf(this),
                                alreadyReverted = emptyList(),
                                description = "Could not revert patch in ${file.name} at offset ${version.offset}; " +
                                        "file section has been changed and no longer contains `${version.after}`"
                            )
                        }

                        else -> {
                            // Fallback replaces only the occurrence of the inserted text nearest
                            // the recorded offset.
                            val next = current.indexOf(version.after, version.offset)
                            val prev = current.lastIndexOf(version.after, version.offset)
                            // Picks the occurrence closer to the recorded offset, and ties go to
                            // the earlier one; e.g. offset 10 with matches at 6 and 14 picks 6.
                            val index = if (next == -1 || (prev != -1 && version.offset - prev <= next - version.offset)) prev else next
                            current.substring(0, index) +
                                    version.before +
                                    current.substring(index + version.after.length)
                        }
                    }
                }

                // A new file is deleted rather than restored, so the rebuilt text is not used in
                // that case.
                if (isNewFile) {
                    file.delete(this)
                } else {
                    document.setText(current)
                    FileDocumentManager.getInstance().saveDocument(document)
                }

                return true
            }
            return false
        }

        /**
         * Line numbers here are zero-based, as produced by getLineNumber.
         */
        class ExplanationWithLocation(
            val text: String,
            /** Line number  */
            val newStartLine: Int,
            val oldStartLine: Int,
            val isDeletion: Boolean,
        )

        /**
         * Builds one entry per version that has an explanation; the synthetic first version never
         * does. Each version's offset is mapped back to the original text and forward to the
         * current text to search for its before and after fragments.
         */
        val explanations: List<ExplanationWithLocation>
            get() {
                val result = mutableListOf<ExplanationWithLocation>()
                val originalText = original ?: ""
                val current = contents()

                for (versionIndex in versions.indices) {
                    val version = versions[versionIndex]
                    val explanation = version.explanation
                    if (explanation != null) {
                        val offset1 = adjustOffset(version.offset, versionIndex, 0)

                        // Searches near the mapped offset first, then anywhere in the text.
                        val beforeOffset =
                            findFragment(originalText, version.before, offset1).ifNegative {
                                findFragment(originalText, version.before, 0)
                            }

                        val offset2 = adjustOffset(version.offset, versionIndex, versions.size - 1)

                        val afterOffset =
                            findFragment(current, version.after, offset2).ifNegative {
                                findFragment(current, version.after, 0)
                            }

                        val diffOutput = version.diffOutput
                        val diffLines = diffOutput.lines()
                        // An empty insertion is always a deletion; otherwise the diff must show
                        // removed lines and no added lines.
                        val isDeletion = if (version.after.isEmpty()) {
                            true
                        } else {
                            diffLines.any { it.startsWith("-") } &&
                                    diffLines.none { it.startsWith("+") }
                        }

                        // A deletion is reported only when its removed text is located in the
                        // original; otherwise an insertion needs its inserted text located in the
                        // current text, and a version failing both is left out.
                        if (isDeletion && beforeOffset != -1) {
                            result.add(
                                ExplanationWithLocation(
                                    explanation,
                                    getLineNumber(current, afterOffset),
                                    getLineNumber(originalText, beforeOffset),
                                    isDeletion = true
                                )
                            )
                        } else if (afterOffset != -1 && version.after.length > 0) {
                            // Shift by the diff's starting line only when the inserted text is still present
                            val startLineDelta =
                                if (current.contains(version.after)) {
                                    getStartLineDelta(diffLines)
                                } else {
                                    0
                                }

                            result.add(
                                ExplanationWithLocation(
                                    explanation,
                                    getLineNumber(current, afterOffset) + startLineDelta,
                                    getLineNumber(originalText, beforeOffset) + startLineDelta,
                                    isDeletion = false
                                )
                            )
                        }
                    }
                }

                return result
            }

        /**
         * Falls back from the whole fragment to the first line of the trimmed fragment, then to
         * that line trimmed again. A match for a non-blank fragment is moved past any leading
         * whitespace so it points at the first visible character.
         */
        private fun findFragment(source: String, fragment: String, start: Int): Int {
            var beforeOffset = source.indexOf(fragment, start)
            if (beforeOffset == -1) {
                beforeOffset =
                    source.indexOf(fragment.trim().substringBefore("\n"), start)
                if (beforeOffset == -1) {
                    beforeOffset = source.indexOf(
                        fragment.trim().substringBefore("\n").trim(), start
                    )
                }
            }

            if (beforeOffset != -1 && !fragment.isBlank()) {
                // Skip whitespace
                while (beforeOffset < source.length && source[beforeOffset].isWhitespace()) {
                    beforeOffset++
                }
            }
            return beforeOffset
        }

        private fun getLineNumber(source: String, offset: Int): Int {
            var line = 0
            var curr = 0
            while (curr < offset && curr < source.length) {
                val c = source[curr]
                if (c == '\n') {
                    line++
                }
                curr++
            }

            return line
        }

        /** Returns this value, or the computed fallback when it is negative. */
        private fun Int.ifNegative(defaultValue: () -> Int): Int {
            return if (this < 0) defaultValue() else this
        }

    }

    /**
     * Restores the contents of the given set of [VirtualFile]s to their original contents.
     */
    private suspend fun restoreChangedFiles(changedFiles: Collection<ChangedFile>): List<String> {
        val restored = mutableListOf<String>()
        // Skips the dispatch and write action when there is nothing to restore; a
        // RevertFilesException thrown inside propagates to the caller.
        if (changedFiles.isNotEmpty()) {
            withContext(uiDispatcher) {
                runWriteAction {
                    restoreChangedFilesInWriteAction(changedFiles).let { restored.addAll(it) }
                }
            }
        }
        return restored
    }

    /**
     * Method called in write thread that does the actual work of [restoreChangedFiles].
     */
    @VisibleForTesting
    internal fun restoreChangedFilesInWriteAction(files: Collection<ChangedFile>): List<String> {
        // Every file is attempted even after a failure, so successes are removed and listed in
        // alreadyReverted while failures are gathered.
        val restored = mutableListOf<ChangedFile>()
        val failures = mutableListOf<RevertFilesException>()
        if (files.isNotEmpty()) {
            for (changedFile in files) {
                val file = changedFile.file
                try {
                    if (changedFile.restoreInWriteAction()) {
                        changedFile.clear()
                        // Removes by changedFile.file, which movedFile keeps in step with the map
                        // key.
                        changedFiles.remove(file)
                        restored.add(changedFile)
                    }
                } catch (e: RevertFilesException) {
                    failures.add(e)
                }
            }

            // If any file could not be reverted, discard all remaining changes.
            if (failures.isNotEmpty()) {
                // Clears the histories of every entry still in the map, including failed and
                // unrequested files, before throwing one exception whose description joins all
                // failure descriptions.
                changedFiles.values.forEach { it.clear() }
                throw RevertFilesException(
                    notReverted = failures.map { it.notReverted }.flatten(),
                    alreadyReverted = restored,
                    description = failures.joinToString { it.description }
                )
            }
        }

        // Returns the names of files actually restored; files skipped because they already matched
        // the original are not listed and stay in the map.
        return restored.map { it.file.name }
    }

    override fun iterator(): Iterator<ChangedFile> {
        // Iterates over a filtered copy, so restoring during iteration does not disturb it.
        return changedFiles.values.filter { it.isModified }.iterator()
    }

    /**
     * Unlike iteration, this includes entries that were never modified.
     */
    val changes: List<ChangedFile>
        get() = changedFiles.values.toList()

    private val changedFiles: MutableMap<VirtualFile, ChangedFile> = mutableMapOf()

    /**
     * The original text is used only when the entry is first created; later calls ignore a
     * different original.
     */
    fun getChangesFor(file: VirtualFile, original: String?): ChangedFile {
        return changedFiles.getOrPut(file) { ChangedFile(file, original) }
    }

    fun getChangesFor(file: VirtualFile): ChangedFile? = changedFiles[file]

    /** Called when a file that is the target of patches gets renamed */
    fun movedFile(previous: VirtualFile, current: VirtualFile) {
        val file = changedFiles[previous] ?: return
        file.file = current
        changedFiles[current] = file
        changedFiles.remove(previous)
    }

    suspend fun restoreVirtualFiles(virtualFiles: Collection<VirtualFile>): List<String> {
        // Files with no entry are skipped.
        return restoreChangedFiles(virtualFiles.mapNotNull { changedFiles[it] })
    }

    override fun toString(): String {
        val sb = StringBuilder()
        // Each file gets its name underlined by dashes of the same length, e.g. "Foo.kt" over
        // "------", followed by every recorded version after the original with its explanation and
        // diff.
        for (file in changedFiles.values) {
            val name = file.file.name
            sb.append("$name\n")
            sb.append("-".repeat(name.length)).append("\n")

            for (version in file.versions.tail()) {
                val explanation = version.explanation
                if (explanation != null) {
                    sb.append(explanation).append(":\n")
                }
                sb.append(version.diffOutput).append("\n\n")
            }
        }

        return sb.toString()
    }

    fun toFileChanges(trajectoryId: String): List<FileChange> {
        // Only modified files are converted, and a file whose path cannot be turned into a Path is
        // dropped instead of failing the whole list.
        return changes.filter { it.isModified }.mapNotNull { changedFile ->
            val virtualFile = changedFile.file
            val path = virtualFile.toNioPathOrNull() ?: try {
                Paths.get(virtualFile.path)
            } catch (ex: InvalidPathException) {
                return@mapNotNull null
            }

            val contents = changedFile.contents()

            // The diff runs from the original (null for a new file) to the latest contents, and
            // empty final contents for an existing file mark it as deleted.
            val diffInfo = getDiffInfo(changedFile.original, contents)
            val isDeletion = contents.isEmpty() && !changedFile.isNewFile
            FileChange(trajectoryId, path, virtualFile, diffInfo, changedFile.isNewFile, isDeletion)
        }
    }
}
