package com.google.tools.aiplugin.editor.changereview.editor.viewmodel

import com.android.tools.diff.LineType
import com.android.tools.idea.studiobot.FileChange
import com.android.tools.idea.studiobot.computeLineNumbers
import com.android.tools.idea.studiobot.stripContextIfInsertedImportsOnly
import com.google.tools.aiplugin.editor.changereview.ChangeReviewBundle
import com.google.tools.aiplugin.editor.changereview.model.ChangeReviewData
import com.intellij.util.PathUtil
import java.nio.file.Path
import java.nio.file.Paths
import org.jetbrains.annotations.VisibleForTesting

/**
 * Groups [ContentPaneModel] elements into flat lists of [ReviewSubgroup]s. Consecutive code
 * elements share one subgroup.
 *
 * Text before the first code is included in the first subgroup. Text that follows code starts a
 * new subgroup, preserving narrative flow.
 *
 * Suggestion elements are excluded: they render in a dedicated section below all code.
 */
internal fun List<ContentPaneModel>.groupBySubgroup(): List<ReviewSubgroup> {
  if (isEmpty()) return emptyList()

  val subgroups = ArrayList<ReviewSubgroup>()
  var currentTexts = ArrayList<ContentPaneModel.Text>()
  var currentCodes = ArrayList<ContentPaneModel.Code>()

  forEach { element ->
    when (element) {
      is ContentPaneModel.Text -> {
        // Split if the last element was code and we are taking on more text.
        if (currentCodes.isNotEmpty()) {
          subgroups.add(ReviewSubgroup(currentTexts, currentCodes))
          currentTexts = ArrayList()
          currentCodes = ArrayList()
        }
        currentTexts.add(element)
      }
      is ContentPaneModel.Code -> currentCodes.add(element)
      is ContentPaneModel.Suggestion -> {}
    }
  }

  if (currentTexts.isNotEmpty() || currentCodes.isNotEmpty()) {
    subgroups.add(ReviewSubgroup(currentTexts, currentCodes))
  }

  return subgroups
}

/**
 * Resolves a logical review subgroup into one or more renderable code card segments.
 * Code-less subgroups represent one card, and subgroups with multiple hunks split into multiple
 * independent cards while allowing text to render at the top of the first card.
 */
internal fun List<ReviewSubgroup>.toCardSegments(): List<ReviewCardSegment> = flatMap { subgroup ->
  val cardKey = subgroup.elementIds.firstOrNull().orEmpty()
  val codes = subgroup.codeElements
  // maxOf keeps one segment for a code-less subgroup so its text still renders; with 3 codes there
  // are 3 segments, only the first carrying the text.
  val segments = maxOf(1, codes.size)

  // A later segment is never code-less, because only index 0 can lack code, so codes[index] in its
  // scroll key stays in range.
  List(segments) { index ->
    val isFirst = index == 0
    ReviewCardSegment(
      cardKey = cardKey,
      textElements = if (isFirst) subgroup.textElements else emptyList(),
      codeElement = codes.getOrNull(index),
      isFirst = isFirst,
      isLast = index == segments - 1,
      scrollKey = if (isFirst) "card_$cardKey" else "hunk_${codes[index].id}"
    )
  }
}

/** Finds the index of the [ReviewCardSegment] containing the item matching [itemId], or -1. */
internal fun List<ReviewCardSegment>.indexOfScrollTarget(itemId: String): Int =
  indexOfFirst { segment ->
    segment.textElements.any { it.id == itemId } ||
      segment.codeElement != null && itemId in segment.codeElement.chunkIds
  }

/**
 * Partitions [ChangeReviewData.ThemeSnippetElement]s into maximal contiguous groups: consecutive
 * code elements from the same source file are merged into [ThemeSnippetRun.CodeRun], while text
 * elements remain standalone [ThemeSnippetRun.Text].
 *
 * Text elements act as run boundaries: `[codeA1, codeA2, text, codeA3]` from the same file produces
 * three runs, not one. Code elements in a [ThemeSnippetRun.CodeRun] are sorted by start line.
 */
@VisibleForTesting
internal fun List<ChangeReviewData.ThemeSnippetElement>.partitionContiguousRuns(): List<ThemeSnippetRun> {
  if (isEmpty()) return emptyList()
  val elements = this
  return buildList {
    var i = 0
    while (i < elements.size) {
      val element = elements[i]
      when (element) {
        is ChangeReviewData.ThemeSnippetTextElement -> {
          add(ThemeSnippetRun.Text(element))
          i++
        }

        is ChangeReviewData.ThemeSnippetCodeElement -> {
          var j = i + 1
          // The run ends at the first text element or at a code element from another path, so
          // same-file code split by text yields separate runs.
          while (j < elements.size && (elements[j] as? ChangeReviewData.ThemeSnippetCodeElement)?.path == element.path) j++
          add(
            ThemeSnippetRun.CodeRun(
              elements.subList(i, j)
                .filterIsInstance<ChangeReviewData.ThemeSnippetCodeElement>()
                .sortedBy { it.getStartLine() ?: Int.MAX_VALUE }
            )
          )
          // j is at least i + 1, so the loop always advances.
          i = j
        }
      }
    }
  }
}

/**
 * Converts a [ChangeReviewData.Theme] into a [NavigationPaneModel.GroupEntry] by extracting code
 * elements, partitioning them into contiguous same-file runs via [partitionContiguousRuns], and
 * merging each run into a single [NavigationPaneModel.CodeEntry].
 *
 * Consecutive runs for the same file get one entry each, linked by same-file connectors.
 */
internal fun ChangeReviewData.Theme.toNavigationGroup(
  fileChanges: List<FileChange> = emptyList(),
): NavigationPaneModel.GroupEntry {
  val codeRuns = snippetElements.partitionContiguousRuns()
    .filterIsInstance<ThemeSnippetRun.CodeRun>()
    .map { it.elements }

  val fileChangeMap = fileChanges.associateBy { it.path }
  val codeItems = buildList {
    var i = 0
    while (i < codeRuns.size) {
      val fileKey = codeRuns[i].first().path
      var runEnd = i + 1
      // partitionContiguousRuns never returns two adjacent code runs for one file unless text sat
      // between them; after text runs are dropped those runs become neighbours here.
      while (runEnd < codeRuns.size && codeRuns[runEnd].first().path == fileKey) runEnd++
      val runSize = runEnd - i

      // For runs A, A, B the entries get first, same-as-previous, then none.
      if (runSize > 1) {
        // Multiple runs from the same file - one entry per run, with same-file connectors.
        codeRuns.subList(i, runEnd).forEachIndexed { localIndex, element ->
          add(element.toNavigationItem(fileChangeMap, isSameFileAsPrevious = localIndex > 0, isFirstOfSameFile = localIndex == 0))
        }
      }
      else {
        // Single run - no same-file connectors.
        add(codeRuns[i].toNavigationItem(fileChangeMap, isSameFileAsPrevious = false))
      }

      i = runEnd
    }
  }

  return NavigationPaneModel.GroupEntry(
    id = id,
    title = title,
    items = codeItems,
    importance = importance,
  )
}

/**
 * Recalculates same-file connector flags for consecutive entries sharing a file key.
 *
 * In each run of two or more such entries, the first gets `isFirstOfSameFile` and all subsequent
 * entries get `isSameFileAsPrevious`; standalone entries get neither.
 */
internal fun List<NavigationPaneModel.CodeEntry>.renormalizeSameFileRuns(): List<NavigationPaneModel.CodeEntry> {
  if (isEmpty()) return emptyList()
  val entries = this

  return buildList {
    var index = 0
    while (index < entries.size) {
      val fileKey = entries[index].fileKey
      var runEndExclusive = index + 1
      while (runEndExclusive < entries.size && entries[runEndExclusive].fileKey == fileKey) {
        runEndExclusive++
      }

      val runSize = runEndExclusive - index
      if (runSize > 1) {
        for (i in index until runEndExclusive) {
          val entry = entries[i]
          val sameFileAsPrevious = i > index
          val isFirstOfSameFile = i == index
          add(
            if (entry.isSameFileAsPrevious == sameFileAsPrevious && entry.isFirstOfSameFile == isFirstOfSameFile) {
              entry
            }
            else {
              entry.copy(
                isSameFileAsPrevious = sameFileAsPrevious,
                isFirstOfSameFile = isFirstOfSameFile,
              )
            }
          )
        }
      }
      else {
        val entry = entries[index]
        add(
          if (entry.isSameFileAsPrevious || entry.isFirstOfSameFile) {
            entry.copy(
              isSameFileAsPrevious = false,
              isFirstOfSameFile = false,
            )
          }
          else {
            entry
          }
        )
      }

      index = runEndExclusive
    }
  }
}

/**
 * An entry without a file path is grouped by its display name.
 */
private val NavigationPaneModel.CodeEntry.fileKey: String
  get() = filePath ?: displayName

/**
 * Converts all elements of a [ChangeReviewData.Theme] into renderable [ContentPaneModel] items.
 * Code elements are partitioned into contiguous same-file runs and merged into a single card per
 * run, consistent with [groupBySubgroup] and [toNavigationGroup].
 */
internal fun ChangeReviewData.Theme.toContentPaneElements(
  reviewedItemIds: Set<String>,
  fileChanges: List<FileChange> = emptyList(),
): List<ContentPaneModel> {
  val fileChangeMap = fileChanges.associateBy { it.path }

  return snippetElements.partitionContiguousRuns().map { run ->
    when (run) {
      is ThemeSnippetRun.Text -> run.element.toReviewSnippetElement()
      is ThemeSnippetRun.CodeRun -> run.elements.toMergedCodeElement(reviewedItemIds, fileChangeMap)
    }
  }
}

/** Converts a [ChangeReviewData.SuggestionElement] to a [SuggestionModel]. */
internal fun ChangeReviewData.SuggestionElement.toSuggestionModel(): SuggestionModel =
  SuggestionModel(
    id = id,
    summary = summary,
    fixPrompt = fixPrompt,
    description = description,
    importance = importance,
    locations = locations,
  )

/**
 * Computes a precomputed [NavigationLocation] from the deduplicated, non-blank file paths in
 * [locations], returning null when [locations] is empty or contains only blank paths. The detail
 * label is only populated when a single file is involved so the label stays concise.
 */
internal fun getNavigationLocation(locations: List<ChangeReviewData.CodeLocation>): NavigationLocation? {
  // distinct drops exact duplicates only, so one file with two line ranges still counts as two
  // locations.
  val distinctLocs = locations.filter { it.filePath.isNotBlank() }.distinct()
  if (distinctLocs.isEmpty()) return null
  // Several locations may share a path, so paths are deduplicated again for the single-file test.
  val allPaths = distinctLocs.map { it.filePath }.distinct()
  // Line numbers come only from the first location, even when there are others.
  val firstLoc = distinctLocs.first()
  val singleFilePath = firstLoc.filePath

  val rawStart = firstLoc.startLine
  val rawEnd = firstLoc.endLine
  val startLine: Int?
  val endLine: Int?
  when {
    // For start 20 and end 10 the result is lines 10 to 20, giving "path#L10-L20".
    rawStart != null && rawEnd != null -> {
      // Normalize in case numeric suffixes are out of order (e.g. #L20-L10).
      if (rawStart <= rawEnd) {
        startLine = rawStart
        endLine = rawEnd
      }
      else {
        startLine = rawEnd
        endLine = rawStart
      }
    }
    // With only one end known, the location collapses to a single line; with neither known, both
    // stay null and no anchor is added.
    rawStart == null -> {
      startLine = rawEnd
      endLine = rawEnd
    }
    else -> {
      startLine = rawStart
      endLine = rawStart
    }
  }

  val currentFilePath = if (startLine != null && endLine != null) {
    if (startLine == endLine) "$singleFilePath#L$startLine" else "$singleFilePath#L$startLine-L$endLine"
  }
  else {
    singleFilePath
  }

  val singleFile = allPaths.singleOrNull()
    ?.let { PathUtil.getFileName(it).ifEmpty { it } }
  val displayLabel = singleFile ?: ChangeReviewBundle.message("change.review.suggestions.location.multi.file.fixes")
  // Secondary detail is only meaningful for single-file suggestions.
  val displayDetailLabel = when {
    // Multi-file suggestion
    singleFile == null -> null

    // Several locations in one file get a file-level label rather than one line number.
    distinctLocs.size > 1 -> ChangeReviewBundle.message("change.review.suggestions.location.file.level.fixes")

    startLine != null && endLine != null ->
      if (startLine == endLine) {
        ChangeReviewBundle.message("change.review.suggestions.location.line", startLine)
      }
      else {
        ChangeReviewBundle.message("change.review.suggestions.location.line.range", startLine, endLine)
      }

    else -> null
  }
  return NavigationLocation(
    displayLabel = displayLabel,
    currentFilePath = currentFilePath,
    allFilePaths = allPaths,
    singleFile,
    displayDetailLabel = displayDetailLabel,
  )
}

private fun List<ChangeReviewData.ThemeSnippetCodeElement>.toMergedCodeElement(
  reviewedItemIds: Set<String>,
  fileChangeMap: Map<Path, FileChange>,
): ContentPaneModel.Code {
  val firstElement = first()
  val fileName = PathUtil.getFileName(firstElement.path)
  val path = firstElement.path

  // A file change carried on any element wins; otherwise the path is looked up in fileChangeMap,
  // and an unparsable path yields null instead of throwing.
  val resolvedFileChange = firstNotNullOfOrNull { it.fileChange }
    ?: runCatching { Paths.get(path) }.getOrNull()?.let(fileChangeMap::get)
  val chunkIds = map { it.id }
  // The merged card shows the highest importance in the run.
  val bestElement = maxBy { it.importance }
  // Each chunk is trimmed by stripContextIfInsertedImportsOnly before merging, and the content
  // string joins the trimmed chunks.
  val chunks = flatMap { stripContextIfInsertedImportsOnly(it.chunk) }
  return ContentPaneModel.Code(
    id = firstElement.id,
    fileName = fileName,
    filePath = path,
    content = chunks.joinToString("\n") { it.toUnifiedString() },
    startLine = firstElement.getStartLine() ?: 1,
    isReviewed = chunkIds.all(reviewedItemIds::contains),
    chunks = chunks,
    importance = bestElement.importance,
    fileChange = resolvedFileChange,
    chunkIds = chunkIds,
  )
}

/** Converts a single [ChangeReviewData.ThemeSnippetTextElement] to a [ContentPaneModel.Text]. */
internal fun ChangeReviewData.ThemeSnippetTextElement.toReviewSnippetElement(): ContentPaneModel.Text =
  ContentPaneModel.Text(id = id, text = text)

/**
 * Converts a run of [ChangeReviewData.ThemeSnippetCodeElement]s to a [NavigationPaneModel.CodeEntry].
 * Pass `isSameFileAsPrevious` as true to draw connector rail of same file paths. Pass
 * `isFirstOfSameFile` as true to draw the file head connector.
 */
internal fun List<ChangeReviewData.ThemeSnippetCodeElement>.toNavigationItem(
  fileChangeMap: Map<Path, FileChange> = emptyMap(),
  isSameFileAsPrevious: Boolean = false,
  isFirstOfSameFile: Boolean = false,
): NavigationPaneModel.CodeEntry {
  val firstElement = first()
  // The file change is resolved the same way as in toMergedCodeElement, so navigation and content
  // agree on new-file and deletion flags.
  val fileChange = firstNotNullOfOrNull { it.fileChange }
    ?: runCatching { Paths.get(firstElement.path) }.getOrNull()?.let(fileChangeMap::get)
  return NavigationPaneModel.CodeEntry(
    id = firstElement.id,
    displayName = PathUtil.getFileName(firstElement.path),
    filePath = firstElement.path,
    lineNumber = firstElement.getStartLine(),
    isNewFile = fileChange?.isNewFile ?: false,
    isDeletion = fileChange?.isDeletion ?: false,
    addedLines = sumOf { element -> element.chunk.lines.count { it.type == LineType.ADDED } },
    deletedLines = sumOf { element -> element.chunk.lines.count { it.type == LineType.REMOVED } },
    isSameFileAsPrevious = isSameFileAsPrevious,
    isFirstOfSameFile = isFirstOfSameFile,
    chunkIds = map { it.id },
  )
}

private fun ChangeReviewData.ThemeSnippetCodeElement.getStartLine(): Int? {
  val chunk = this.chunk
  val lineNumbers = computeLineNumbers(chunk)

  // Prefer the first changed line (added or removed), depending on which side is present.
  val changedSide = if (chunk.lines.any { it.type == LineType.ADDED }) LineType.ADDED else LineType.REMOVED

  val firstChangedIndex = chunk.lines.indexOfFirst { it.type == changedSide }

  if (firstChangedIndex >= 0) {
    val changedLine = if (changedSide == LineType.ADDED) lineNumbers[firstChangedIndex].newLineNumber else lineNumbers[firstChangedIndex].oldLineNumber
    // Zero and negative line numbers are treated as unknown.
    if (changedLine != null && changedLine > 0) return changedLine
  }

  // With no usable changed line, the new side's first line is tried before the old side's, and
  // chunk start values cover missing computed numbers.
  return if (chunk.newLength > 0) {
    (lineNumbers.firstOrNull()?.newLineNumber ?: chunk.newStart).takeIf { it > 0 }
  }
  else if (chunk.oldLength > 0) {
    (lineNumbers.firstOrNull()?.oldLineNumber ?: chunk.oldStart).takeIf { it > 0 }
  }
  else {
    // Fallback if both lengths are 0 but start lines exist
    chunk.oldStart.takeIf { it > 0 } ?: chunk.newStart.takeIf { it > 0 }
  }
}

/**
 * All three element kinds hold comment threads, so every thread update goes through this one
 * switch.
 */
private fun ContentPaneModel.updateThreads(
  transform: (List<CommentThread>) -> List<CommentThread>,
): ContentPaneModel = when (this) {
  is ContentPaneModel.Text -> copy(commentThreads = transform(commentThreads))
  is ContentPaneModel.Suggestion -> copy(commentThreads = transform(commentThreads))
  is ContentPaneModel.Code -> copy(commentThreads = transform(commentThreads))
}

/**
 * The thread is appended after existing threads, with no check for a duplicate id.
 */
internal fun ContentPaneModel.withCommentThread(thread: CommentThread): ContentPaneModel =
  updateThreads { it + thread }

internal fun ContentPaneModel.withAddedComment(threadId: String, comment: ReviewComment): ContentPaneModel =
  updateThreads { threads ->
    threads.map { t -> if (t.id == threadId) t.copy(comments = t.comments + comment) else t }
  }

internal fun ContentPaneModel.withThreadStatus(threadId: String, status: CommentThreadStatus): ContentPaneModel =
  updateThreads { threads ->
    threads.map { t -> if (t.id == threadId) t.copy(status = status) else t }
  }
