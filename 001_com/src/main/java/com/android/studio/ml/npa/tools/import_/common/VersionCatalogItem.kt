/*
 * Holds one version catalog entry's alias, group and artifact strings as a serializable value.
 */
package com.android.studio.ml.npa.tools.import_.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name uses "import", not the package's "import_", so the encoded type name differs
 * from the Kotlin path.
 */
@Serializable
@SerialName("com.android.studio.ml.npa.tools.import.common.VersionCatalogItem")
data class VersionCatalogItem(val alias: String, val group: String, val artifact: String)
