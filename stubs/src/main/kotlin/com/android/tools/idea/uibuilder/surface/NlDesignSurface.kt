// Stand-in for the Android IDE's layout and preview design surface (com.android.tools.idea.uibuilder.surface).
package com.android.tools.idea.uibuilder.surface

import com.android.tools.idea.common.surface.DesignSurface
import com.android.tools.idea.common.surface.SceneView
import com.android.tools.idea.uibuilder.scene.LayoutlibSceneManager

class NlDesignSurface(focusedSceneView: SceneView?) : DesignSurface<LayoutlibSceneManager>(focusedSceneView)
