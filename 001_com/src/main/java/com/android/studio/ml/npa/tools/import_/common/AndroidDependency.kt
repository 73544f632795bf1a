/*
 * Records one dependency's group, artifact, optional version or catalog alias, and source package,
 * as a kotlinx-serializable value.
 */
package com.android.studio.ml.npa.tools.import_.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The explicit serial name spells the package as "import", so encoded data does not follow this
 * package's "import_" name.
 */
@Serializable
@SerialName("com.android.studio.ml.npa.tools.import.common.AndroidDependency")
data class AndroidDependency(
    val group: String,
    val artifact: String,
    val version: String? = null,
    val versionCatalogAlias: String? = null,
    val inVersionCatalog: Boolean = false,
    val sourcePackage: String,
)
