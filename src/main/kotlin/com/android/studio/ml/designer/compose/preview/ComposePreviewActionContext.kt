package com.android.studio.ml.designer.compose.preview

import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.idea.uibuilder.scene.LayoutlibSceneManager
import org.jetbrains.kotlin.psi.KtNamedFunction

/** The preview a design-surface action comes from: its scene, its function, and the one view of it the action targets, if any. */
data class ComposePreviewActionContext(
  val sceneManager: LayoutlibSceneManager,
  val previewFunction: KtNamedFunction,
  val subcomponent: ViewInfo? = null,
)
