package com.android.studio.ml.designer.compose.preview.agents

/** How a layout-to-Compose migration runs: with [autoApprovePlan], the plan is not put to the user (a run without one). */
data class MigrationOptions(val autoApprovePlan: Boolean = false)
