// Stand-in for the Android IDE's design surfaces (com.android.tools.idea.common.surface): the previews and
// layouts drawn in the designer. The stand-in host has no designer, so no action event carries one.
package com.android.tools.idea.common.surface

import com.android.ide.common.rendering.api.ViewInfo
import com.android.tools.idea.common.model.NlModel
import com.intellij.openapi.Disposable

open class DesignSurface<T : SceneManager>(val focusedSceneView: SceneView?)

class SceneView(val sceneManager: SceneManager)

/** The rendered scene of a model: disposed with its surface; [viewInfos] are the root views of its last render. */
open class SceneManager(val model: NlModel) : Disposable {
  var viewInfos: List<ViewInfo> = emptyList()

  override fun dispose() {}
}
