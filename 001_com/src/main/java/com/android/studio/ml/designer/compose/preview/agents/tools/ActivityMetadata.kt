package com.android.studio.ml.designer.compose.preview.agents.tools

/**
 * Metadata for an Activity component in the application.
 *
 * @property name The name of the Activity.
 * @property isLauncher `true` if this Activity is a launcher Activity.
 */
data class ActivityMetadata(val name: String, val isLauncher: Boolean)
