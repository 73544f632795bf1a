// Stand-in for the Android IDE's render service helpers (com.android.tools.rendering.RenderService).
package com.android.tools.rendering

import com.android.ide.common.rendering.api.ViewInfo

object RenderService {
  /** [view] with bounds that never run backwards (right ≥ left, bottom ≥ top). */
  @JvmStatic
  fun getSafeBounds(view: ViewInfo): ViewInfo =
    if (view.right >= view.left && view.bottom >= view.top) view
    else ViewInfo(view.className, view.cookie, view.left, view.top, maxOf(view.left, view.right), maxOf(view.top, view.bottom), view.children)
}
