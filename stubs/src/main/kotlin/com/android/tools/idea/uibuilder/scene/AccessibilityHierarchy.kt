// Stand-in for the Android IDE's view hierarchy readers (com.android.tools.idea.uibuilder.scene): the
// stand-in renderer gives its root views directly, so the parser adds none, and views carry no
// accessibility text.
package com.android.tools.idea.uibuilder.scene

import com.android.ide.common.rendering.api.ViewInfo

fun getAccessibilityBasedHierarchyParser(): (Any?) -> List<ViewInfo> = { emptyList() }

fun getAccessibilityText(view: ViewInfo): String? = null
