package com.android.studio.ml.npa.tools.import_.common

import kotlinx.serialization.Serializable

/**
 * Catalog of all package-to-dependency mappings.
 */
@Serializable
internal data class DependencyMappingsCatalog(
    val mappings: List<PackageMapping> = emptyList(),
)
