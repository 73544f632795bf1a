package com.android.studio.ml.bot.ui.compose.components

/** Internal anchor for resolving plugin resources via the plugin classloader. */
internal object AgentIconAnchor
