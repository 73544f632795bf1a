package com.android.studio.ml.npa.tools.import_.common

import kotlinx.serialization.Serializable

/**
 * Represents the mapping between a source code package and its Android dependencies.
 *
 * @property sourcePackage Package identifier (e.g., "com.google.firebase.messaging")
 * @property androidDependencies List of Gradle dependencies for Android
 * @property suggestion Optional user-facing tip for dependency configuration
 * @property kmpDependencies Optional dependencies for Kotlin Multiplatform
 * @property kmpSuggestion Optional KMP-specific installation tip
 */
@Serializable
data class PackageMapping(
    val sourcePackage: String,
    val androidDependencies: List<RawAndroidDep> = emptyList(),
    val suggestion: String? = null,
    val kmpDependencies: List<RawAndroidDep>? = null,
    val kmpSuggestion: String? = null,
)
