// Stand-in for the Android tools' rendered view (com.android.ide.common.rendering.api.ViewInfo): a
// view's class and bounds in the image, with its children.
package com.android.ide.common.rendering.api

class ViewInfo(val className: String, val cookie: Any?, val left: Int, val top: Int, val right: Int, val bottom: Int, val children: List<ViewInfo> = emptyList())
