/*
 * Serializable wrapper that maps string keys to VersionCatalogItem entries.
 */
package com.android.studio.ml.npa.tools.import_.common

import kotlinx.serialization.Serializable

@Serializable
data class VersionCatalogInfo(val dependencies:Map<String,VersionCatalogItem>)
