/*
 * Defines a closed set of immutable event records, each carrying either the metrics or the error
 * text of one indexing, scanning or search step. Because the interface is sealed, a `when` over a
 * RagEvent can cover every subtype without an else branch. The only behaviour is in UpdateStats,
 * which can be summed and has a zero value.
 */
package com.android.studio.ml

import kotlin.time.Duration

/**
 * Events for Rag.
 */
sealed interface RagEvent {
    data class RagIndexerMetrics(
        val indexerType: String,
        val indexVersion: Int,
        val indexedFiles: Int,
        val indexedKtFiles: Int,
        val indexedJavaFiles: Int,
        val generatedFiles: Int,
        val indexingTimeMs: Long,
    ) : RagEvent

    /**
     * The exception is held as a String rather than a Throwable, so the event keeps only text and
     * no stack or cause objects.
     */
    data class RagIndexerErrorReport(
        val indexerType: String,
        val indexVersion: Int,
        val indexException: String,
    ) : RagEvent

    data class RagToolMetrics(
        val resultCount: Int,
        val resourceCount: Int,
        val generatedFiles: Int,
        val searchTimeMs: Long,
        val totalIndexedDocs: Int,
    ) : RagEvent

    data class RagToolErrorReport(
        val searchException: String,
    ) : RagEvent

    data class FindFileErrorReport(
        val exception: String,
    ) : RagEvent

    data class Bm25FindFileMetrics(
        val combinedResultCount: Int,
        val bm25SearchCount: Int,
        val foundFilesCount: Int,
        val totalIndexedDocs: Int,
    ) : RagEvent

    data class Bm25GrepMetrics(
        val resultCount: Int,
        val regexQuery: Boolean,
        val bm25ResultCount: Int,
        val grepResultCount: Int,
        val totalIndexedDocs: Int,
    ) : RagEvent

    data class KbRagIndexerMetrics(
        val indexingTimeMs: Long,
        val indexDownloadedDocs: Boolean,
    ) : RagEvent

    data class KbRagIndexerErrorReport(
        val indexException: String,
    ) : RagEvent

    /**
     * Unlike the indexer and tool metrics, which give times as Long milliseconds, the IntelliJ
     * pass and Lucene events use kotlin.time.Duration.
     */
    data class IntellijScanPassMetrics(
        val indexerType: String,
        val filesScanned: Int,
        val totalScanTime: Duration,
        val vfsIterationTime: Duration,
        val fileStatusCheckTime: Duration,
        val dumbModeTime: Duration,
        val pausedTime: Duration,
    ) : RagEvent

    data class IntellijIndexPassMetrics(
        val indexerType: String,
        val filesIndexed: Int,
        val totalBytesIndexed: Long,
        val indexEvaluationTime: Duration,
        val dumbModeTime: Duration,
        val pausedTime: Duration,
    ) : RagEvent

    /**
     * The overall stats and the two maps are separate fields, and nothing here derives one from
     * the others; each map value is an UpdateStats keyed by a file type or language string.
     */
    data class LuceneIndexMetrics(
        val indexerType: String,
        val isActive: Boolean,
        val overallStats: UpdateStats,
        val queueFlushTime: Duration,
        val commitTime: Duration,
        val statsByFileType: Map<String, UpdateStats>,
        val statsByLanguage: Map<String, UpdateStats>,
        val totalDocuments: Int,
        val totalIndexDiskSizeBytes: Long,
    ) : RagEvent {
        data class UpdateStats(
            val updateCount: Int,
            val queueTime: Duration,
            val writeTime: Duration,
        ) {
            companion object {
                /**
                 * NO_UPDATES is the zero for plus, so a fold over UpdateStats values can start
                 * from it and an empty fold yields all zeros.
                 */
                val NO_UPDATES = UpdateStats(0, Duration.ZERO, Duration.ZERO)
            }

            /**
             * Adds field by field; for example (2, 1s, 3s) + (1, 2s, 1s) gives (3, 3s, 4s).
             */
            operator fun plus(other: UpdateStats) =
                UpdateStats(
                    updateCount + other.updateCount,
                    queueTime + other.queueTime,
                    writeTime + other.writeTime,
                )
        }
    }
}
