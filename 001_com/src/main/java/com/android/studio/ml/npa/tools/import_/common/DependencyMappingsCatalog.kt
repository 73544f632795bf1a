package com.android.studio.ml.npa.tools.`import`.common

import kotlinx.serialization.Serializable

/**
 * Catalog of all package-to-dependency mappings.
 */
@Serializable
private data class DependencyMappingsCatalog(
    val mappings: List<PackageMapping> = emptyList(),
)
