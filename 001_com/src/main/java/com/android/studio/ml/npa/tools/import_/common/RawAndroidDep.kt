/*
 * Serializable Android dependency coordinates (group and artifact); catalog alias and minimum
 * version are optional and default to null.
 */
package com.android.studio.ml.npa.tools.import_.common

import kotlinx.serialization.Serializable

@Serializable
data class RawAndroidDep(val group:String, val artifact: String, val catalogAlias:String? = null, val minimumVersion:String?=null)
