/*
 * Holds the outcome of one test run with coverage: pass and fail counts, a summary, and line
 * coverage for a target source file.
 */
package com.android.studio.ml.testgeneration.tools

import kotlinx.serialization.Serializable

/**
 * The serializable annotation lets kotlinx.serialization encode this result, for example as JSON.
 */
@Serializable
data class RunTestWithCoverageResult(
    val testTarget: String,
    val testSummary: String,
    val testSuccessCount: Int,
    val testFailureCount: Int,
    val targetSourceFile: String,
    val coveragePercentage: Int,
    val totalLines: Int,
    val coveredLines: Int,
    val uncoveredLineNumbers: List<Int>
)
