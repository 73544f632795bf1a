// Stand-in for the Android IDE's design surfaces (com.android.tools.idea.common.surface): the previews and
// layouts drawn in the designer. The stand-in host has no designer, so no action event carries one.
package com.android.tools.idea.common.surface

import com.android.tools.idea.common.model.NlModel

open class DesignSurface<T : SceneManager>(val focusedSceneView: SceneView?)

class SceneView(val sceneManager: SceneManager)

open class SceneManager(val model: NlModel)
