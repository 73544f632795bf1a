package com.android.studio.ml.bot.ui.compose.components

import androidx.compose.runtime.staticCompositionLocalOf
import com.intellij.openapi.project.Project

/** The project of the chat that draws a composable; null outside one. */
val localProject = staticCompositionLocalOf<Project?> { null }
