// Stand-in for the Android IDE's designer data keys (com.android.tools.idea.actions): the design surface and
// scene view an action event comes from.
package com.android.tools.idea.actions

import com.android.tools.idea.common.surface.DesignSurface
import com.android.tools.idea.common.surface.SceneView
import com.intellij.openapi.actionSystem.DataKey

object DesignerDataKeys {
  @JvmField val DESIGN_SURFACE: DataKey<DesignSurface<*>> = DataKey.create("DesignSurface")
  @JvmField val SCENE_VIEW: DataKey<SceneView> = DataKey.create("SceneView")
}
