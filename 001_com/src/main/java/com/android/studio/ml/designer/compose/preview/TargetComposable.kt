/*
 * Holds a composable's name together with its function declaration.
 */
package com.android.studio.ml.designer.compose.preview

import org.jetbrains.kotlin.psi.KtNamedFunction

internal data class TargetComposable(val composableName: String, val composableFunction: KtNamedFunction)
