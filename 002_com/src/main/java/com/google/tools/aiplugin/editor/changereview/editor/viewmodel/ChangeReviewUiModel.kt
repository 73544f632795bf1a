package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.android.tools.idea.studiobot.DiffChunk
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.LineType
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.intellij.util.PathUtil
import java.nio.file.Path
import java.nio.file.Paths
import org.jetbrains.annotations.VisibleForTesting

/**
 * Starts a new subgroup at each text that follows code. Example: [T1, C1, T2, T3, C2] gives
 * ([T1],[C1]) and ([T2,T3],[C2]). Texts before any code collect with the following codes.
 * Suggestions are dropped.
 */
internal fun List<ContentPaneModel>.groupBySubgroup(): List<ReviewSubgroup> {
    if (isEmpty()) return emptyList()
    val result = mutableListOf<ReviewSubgroup>()
    var currentTexts = mutableListOf<ContentPaneModel>()
    var currentCodes = mutableListOf<ContentPaneModel.Code>()

    for (item in this) {
        when (item) {
            is ContentPaneModel.Text -> {
                if (currentCodes.isNotEmpty()) {
                    result.add(ReviewSubgroup(currentTexts, currentCodes))
                    currentTexts = mutableListOf()
                    currentCodes = mutableListOf()
                }
                currentTexts.add(item)
            }
            is ContentPaneModel.Code -> {
                currentCodes.add(item)
            }
            is ContentPaneModel.Suggestion -> Unit
        }
    }
    // Flushes the trailing subgroup, which may have texts and no codes.
    if (currentTexts.isNotEmpty() || currentCodes.isNotEmpty()) {
        result.add(ReviewSubgroup(currentTexts, currentCodes))
    }
    return result
}

// ---------------------------------------------------------------------------
// Data → UI conversion
// ---------------------------------------------------------------------------

/**
 * Converts an API Theme into a NavigationPaneModel GroupEntry.
 * Each run of contiguous code snippets becomes one navigation entry; adjacent runs from the
 * same file share a file group key and the file-wide added/deleted line totals.
 */
fun ChangeReviewData.Theme.toNavigationGroup(fileChanges: List<FileChange> = emptyList()): NavigationPaneModel.GroupEntry {
    val codeRuns = snippetElements.partitionContiguousRuns()
        .filterIsInstance<ThemeSnippetRun.CodeRun>()
        .map { run -> run.elements }
    val fileChangeMap = fileChanges.associateBy { it.path }

    val items = buildList<NavigationPaneModel.CodeEntry> {
        var idx = 0
        while (idx < codeRuns.size) {
            val runElems = codeRuns[idx]
            val runPath = runElems.first().path
            var runEnd = idx + 1
            // Only directly adjacent code runs with the same path join a group. Text elements were
            // filtered out before this, so runs split by text in the content pane still group
            // here.
            while (runEnd < codeRuns.size && codeRuns[runEnd].first().path == runPath) runEnd++
            val runGroup = codeRuns.subList(idx, runEnd)

            // A lone run gets default flags, no group key and no file totals. Only groups of two
            // or more runs carry shared-file data.
            if (runGroup.size > 1) {
                // The key combines the theme id, the first run's first element id and the path.
                // Within the theme, and when entries are normalized later, it is distinct per
                // group.
                val fileGroupKey = "${id}_${runElems.first().id}_${runElems.first().path}"
                val groupChunkIds = runGroup.flatMap { elems -> elems.map { it.id } }
                val totalAddedForFile = runGroup.sumOf { elems ->
                    elems.sumOf { e -> e.chunk.lines.count { l -> l.type == LineType.ADDED } }
                }
                val totalDeletedForFile = runGroup.sumOf { elems ->
                    elems.sumOf { e -> e.chunk.lines.count { l -> l.type == LineType.REMOVED } }
                }

                runGroup.forEachIndexed { runIdx, elems ->
                    add(
                        elems.toNavigationItem(
                            fileChangeMap,
                            isSameFileAsPrevious = runIdx > 0,
                            isFirstOfSameFile = runIdx == 0,
                            totalFileAddedLines = totalAddedForFile,
                            totalFileDeletedLines = totalDeletedForFile,
                            fileGroupKey = fileGroupKey,
                            groupChunkIds = groupChunkIds,
                        )
                    )
                }
            } else {
                add(runElems.toNavigationItem(fileChangeMap))
            }
            idx = runEnd
        }
    }

    return NavigationPaneModel.GroupEntry(
        id = id,
        title = title,
        codeItems = items,
        importance = importance,
    )
}

/**
 * Converts an API Theme into a flat list of ContentPaneElements for the content pane.
 * Merges all consecutive runs of code snippets that share the same file into a single
 * [ContentPaneModel.Code] model; the group's importance is the max snippet importance.
 */
fun ChangeReviewData.Theme.toContentPaneElements(
    reviewedItemIds: Set<String>,
    fileChanges: List<FileChange> = emptyList(),
): List<ContentPaneModel> {
    val fileChangeMap = fileChanges.associateBy { it.path }

    return snippetElements.partitionContiguousRuns().map { run ->
        when (run) {
            is ThemeSnippetRun.Text -> run.element.toReviewSnippetElement()
            is ThemeSnippetRun.CodeRun -> toMergedCodeElement(run.elements, reviewedItemIds, fileChangeMap)
        }
    }
}

fun ChangeReviewData.SuggestionElement.toSuggestionModel(): SuggestionModel = SuggestionModel(
    id = id,
    summary = summary,
    fixPrompt = fixPrompt,
    sectionHeader = description,
    importance = importance,
    locations = locations,
)

/**
 * Computes a navigation target for the given [locations].
 *
 * Returns null when no location has a non-blank file path. [NavigationLocation.location] points
 * at the first location's file and line range. For a single location the label is the file name
 * with its line range; otherwise the label is a [ChangeReviewBundle.message] chosen by whether the
 * locations span one file or several. [NavigationLocation.filePaths] lists the distinct file paths.
 */
fun getNavigationLocation(locations: List<ChangeReviewData.CodeLocation>): NavigationLocation? {
    // Blank paths are dropped and exact duplicates removed before counting, so the single-location
    // branch depends on the number of distinct, non-blank entries.
    val locations = locations.filter { it.filePath.isNotBlank() }.distinct()

    if (locations.isEmpty()) return null
    val uniquePaths = locations.map { it.filePath }.distinct()
    // The navigation target is always the first remaining location, even when the label describes
    // several files.
    val furthest = locations.first()
    val path = furthest.filePath

    // Normalize so start <= end even if the location was encoded end-first.
    val startLine: Int?
    val endLine: Int?
    when {
        // With only one line known, it is used as both bounds, so the suffix names a single line.
        furthest.startLine == null || furthest.endLine == null -> {
            val line = furthest.startLine ?: furthest.endLine
            startLine = line
            endLine = line
        }
        furthest.startLine <= furthest.endLine -> {
            startLine = furthest.startLine
            endLine = furthest.endLine
        }
        else -> {
            startLine = furthest.endLine
            endLine = furthest.startLine
        }
    }

    // The location string uses "#Lstart-Lend", e.g. "#L3-L9", while the label uses ":3-9".
    val lineSuffix = if (startLine != null && endLine != null) {
        if (startLine == endLine) "#L$startLine" else "#L$startLine-L$endLine"
    } else {
        ""
    }

    val label: String
    val location: String
    if (locations.size == 1) {
        // getFileName can return empty, for example for a path ending in a separator. In that case
        // the whole path is shown.
        val name = PathUtil.getFileName(path).ifEmpty { path }
        val rangeSuffix = if (startLine != null && endLine != null) {
            if (startLine == endLine) ":$startLine" else ":$startLine-$endLine"
        } else {
            ""
        }
        label = "$name$rangeSuffix"
        location = "$path$lineSuffix"
    } else {
        val errorMessage: String
        if (uniquePaths.size == 1) {
            val name = PathUtil.getFileName(uniquePaths.first()).ifEmpty { uniquePaths.first() }
            errorMessage = ChangeReviewBundle.message("change.review.suggestions.location.file.level.fixes", name)
        } else {
            errorMessage =
                ChangeReviewBundle.message("change.review.suggestions.location.multi.file.fixes")
        }
        label = errorMessage
        location = "$path$lineSuffix"
    }
    return NavigationLocation(
        label = label,
        location = location,
        filePaths = uniquePaths
    )
}

/**
 * Merges a run of code elements sharing the same file into a single Code model.
 *
 * The run is already sorted by start line and partitioned from contiguous snippets of the
 * same file by [partitionContiguousRuns]. The combined content concatenates the hunk content
 * in order, the group importance is the max element importance, and the group is reviewed
 * only when every item is.
 */
private fun toMergedCodeElement(
    elements: List<ChangeReviewData.ThemeSnippetCodeElement>,
    reviewedItemIds: Set<String>,
    fileChangeMap: Map<Path, FileChange>,
): ContentPaneModel.Code {
    val first = elements.first()
    // On equal importance, maxBy keeps the first element. Only its importance value is used.
    val maxElement = elements.maxBy { it.importance }
    return ContentPaneModel.Code(
        id = first.id,
        fileName = PathUtil.getFileName(first.path),
        filePath = first.path,
        content = elements.joinToString("\n") { it.chunk.toUnifiedString() },
        lineNumber = first.getStartLine() ?: 1,
        isReviewed = elements.all { it.id in reviewedItemIds },
        chunks = elements.map { it.chunk },
        importance = maxElement.importance,
        fileChange = elements.firstNotNullOfOrNull { it.fileChange }
            ?: runCatching { Paths.get(first.path) }.getOrNull()?.let { fileChangeMap[it] },
        chunkIds = elements.map { it.id },
    )
}

/**
 * Splits a wire snippet list into consecutive runs: code elements are merged into the
 * longest run of contiguous elements sharing the same file (and sorted by start line),
 * while text elements stand alone.
 */
@VisibleForTesting
internal fun List<ChangeReviewData.ThemeSnippetElement>.partitionContiguousRuns(): List<ThemeSnippetRun> {
    if (isEmpty()) return emptyList()
    val snippets = this
    return buildList {
        var idx = 0
        while (idx < snippets.size) {
            when (val element = snippets[idx]) {
                is ChangeReviewData.ThemeSnippetCodeElement -> {
                    var end = idx + 1
                    // Only directly adjacent code elements with an equal path join a run; a text
                    // element or a different path ends it, so the same file can produce several
                    // runs.
                    while (end < snippets.size && (snippets[end] as? ChangeReviewData.ThemeSnippetCodeElement)?.path == element.path) end++
                    val group = snippets.subList(idx, end).filterIsInstance<ChangeReviewData.ThemeSnippetCodeElement>()
                        .sortedBy { it.getStartLine() ?: Int.MAX_VALUE }
                    add(ThemeSnippetRun.CodeRun(group))
                    idx = end
                }
                is ChangeReviewData.ThemeSnippetTextElement -> {
                    add(ThemeSnippetRun.Text(element))
                    idx++
                }
            }
        }
    }
}

fun ChangeReviewData.ThemeSnippetTextElement.toReviewSnippetElement(): ContentPaneModel.Text =
    ContentPaneModel.Text(
        id = id,
        content = text,
    )

fun List<ChangeReviewData.ThemeSnippetCodeElement>.toNavigationItem(
    fileChangeMap: Map<Path, FileChange> = emptyMap(),
    isSameFileAsPrevious: Boolean = false,
    isFirstOfSameFile: Boolean = false,
    totalFileAddedLines: Int = 0,
    totalFileDeletedLines: Int = 0,
    fileGroupKey: String? = null,
    groupChunkIds: List<String> = emptyList(),
): NavigationPaneModel.CodeEntry {
    val first = first()
    val resolvedFileChange = firstNotNullOfOrNull { it.fileChange }
        ?: runCatching { Paths.get(first.path) }.getOrNull()?.let { fileChangeMap[it] }
    val chunkIds = map { it.id }
    return NavigationPaneModel.CodeEntry(
        id = first.id,
        fileName = PathUtil.getFileName(first.path),
        lineNumber = getCoalescedLineNumberString(),
        lineStartForNavigation = first.getStartLine(),
        isNewFile = resolvedFileChange?.isNewFile == true,
        isDeleted = resolvedFileChange?.isDeletion == true,
        addedLineCount = sumOf { e -> e.chunk.lines.count { it.type == LineType.ADDED } },
        deletedLineCount = sumOf { e -> e.chunk.lines.count { it.type == LineType.REMOVED } },
        isSameFileAsPrevious = isSameFileAsPrevious,
        isFirstOfSameFile = isFirstOfSameFile,
        totalFileAddedLines = totalFileAddedLines,
        totalFileDeletedLines = totalFileDeletedLines,
        fileGroupKey = fileGroupKey,
        childSuggestionIds = chunkIds,
        groupChunkIds = groupChunkIds.ifEmpty { chunkIds },
    )
}

// ---------------------------------------------------------------------------
// Line-range helpers
// ---------------------------------------------------------------------------

private val DiffChunk.useNewFile: Boolean
    get() {
        // Any added line selects new-file numbering. Pure removals use old-file numbering. A chunk
        // with neither uses the new side only when newLength is positive.
        val hasAdds = lines.any { it.type == LineType.ADDED }
        val hasRemoves = lines.any { it.type == LineType.REMOVED }
        return when {
            hasAdds -> true
            hasRemoves -> false
            else -> newLength > 0
        }
    }

// Returns the first line for navigation (prefers new file; falls back to old for chunks without additions).
private fun ChangeReviewData.ThemeSnippetCodeElement.getStartLine(): Int? {
    val n = if (chunk.useNewFile) chunk.firstEffectiveLine else chunk.firstEffectiveLineOld
    // Non-positive line numbers are reported as null so that callers can apply their own fallback.
    return n.takeIf { it > 0 }
}

// Last line on the same file side as getStartLine; null when not positive.
private fun ChangeReviewData.ThemeSnippetCodeElement.getLastLine(): Int? {
    val n = if (chunk.useNewFile) chunk.lastEffectiveLine else chunk.lastEffectiveLineOld
    return n.takeIf { it > 0 }
}

private fun List<ChangeReviewData.ThemeSnippetCodeElement>.getCoalescedLineNumberString(): String? {
    if (isEmpty()) return null
    // Both non-null assertions hold because the list was just checked to be non-empty. A missing
    // start line counts as line 1.
    val start = minOfOrNull { it.getStartLine() ?: 1 }!!
    // A missing last line falls back to the overall start. Example: starts 12 and 40, last lines
    // 18 and 45 give "12–45"; a single line 7 gives "7".
    val end = maxOfOrNull { it.getLastLine() ?: start }!!
    return if (start < end) "$start–$end" else "$start"
}

// ---------------------------------------------------------------------------
// Content pane helpers
// ---------------------------------------------------------------------------

private fun ContentPaneModel.updateThreads(
    transform: (List<CommentThread>) -> List<CommentThread>,
): ContentPaneModel {
    // Each variant's own copy is needed because the thread list lives on every concrete subtype.
    return when (this) {
        is ContentPaneModel.Text -> copy(commentThreads = transform(commentThreads))
        is ContentPaneModel.Suggestion -> copy(commentThreads = transform(commentThreads))
        is ContentPaneModel.Code -> copy(commentThreads = transform(commentThreads))
    }
}

fun ContentPaneModel.withCommentThread(thread: CommentThread): ContentPaneModel {
    return updateThreads { it + thread }
}

fun ContentPaneModel.withAddedComment(threadId: String, comment: ReviewComment): ContentPaneModel {
    return updateThreads { threads ->
        threads.map { if (it.id == threadId) it.copy(comments = it.comments + comment) else it }
    }
}

fun ContentPaneModel.withThreadStatus(threadId: String, status: CommentThreadStatus): ContentPaneModel {
    return updateThreads { threads ->
        threads.map { if (it.id == threadId) it.copy(status = status) else it }
    }
}

/**
 * Normalizes [NavigationPaneModel.CodeEntry.isFirstOfSameFile] and
 * [NavigationPaneModel.CodeEntry.isSameFileAsPrevious] for a list of code entries,
 * treating the entire list as a single sequence. A group is any run of adjacent entries
 * sharing the same non-null [NavigationPaneModel.CodeEntry.fileGroupKey]. This produces
 * correct flags when groups from multiple themes are concatenated for display.
 */
internal fun List<NavigationPaneModel.CodeEntry>.normalizeSameFileFlags(): List<NavigationPaneModel.CodeEntry> {
    if (isEmpty()) return emptyList()
    return buildList {
        var idx = 0
        while (idx < this@normalizeSameFileFlags.size) {
            // Entries without a key pass through unchanged.
            val key = this@normalizeSameFileFlags[idx].fileGroupKey
            if (key == null) {
                add(this@normalizeSameFileFlags[idx])
                idx++
                continue
            }
            var end = idx + 1
            // Groups are found again over the whole list, so equal keys that became adjacent after
            // themes were joined merge into one group.
            while (end < this@normalizeSameFileFlags.size && this@normalizeSameFileFlags[end].fileGroupKey == key) end++
            val groupSize = end - idx
            // A group reduced to one adjacent entry loses its key and flags, so it renders as a
            // standalone entry.
            if (groupSize == 1) {
                add(this@normalizeSameFileFlags[idx].copy(
                    isSameFileAsPrevious = false,
                    isFirstOfSameFile = false,
                    fileGroupKey = null,
                ))
            } else {
                for (i in idx until end) {
                    add(this@normalizeSameFileFlags[i].copy(
                        isSameFileAsPrevious = i > idx,
                        isFirstOfSameFile = (i == idx),
                    ))
                }
            }
            idx = end
        }
    }
}
