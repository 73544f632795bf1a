/*
 * Serializable pair of a configuration string and its value, which may be null.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import kotlinx.serialization.Serializable

@Serializable
data class ResolvedValue(val configuration: String, val value: String?)
