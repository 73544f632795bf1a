package com.android.tools.idea.studiobot

import com.android.studio.ml.bot.ui.compose.KnownIcon
import com.intellij.openapi.vfs.VirtualFile

/** A file a tool call touched, as its card shows it: its name, its icon, and the file once it exists. */
data class ToolFileInfo(val displayName: String, val icon: KnownIcon?, val virtualFile: VirtualFile?)
