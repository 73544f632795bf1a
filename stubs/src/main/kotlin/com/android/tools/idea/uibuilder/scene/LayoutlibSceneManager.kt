// Stand-in for the Android IDE's scene manager of a rendered layout (com.android.tools.idea.uibuilder.scene).
package com.android.tools.idea.uibuilder.scene

import com.android.tools.idea.common.model.NlModel
import com.android.tools.idea.common.surface.SceneManager

class LayoutlibSceneManager(model: NlModel) : SceneManager(model)
