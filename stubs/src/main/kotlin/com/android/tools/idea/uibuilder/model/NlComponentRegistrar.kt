// Stand-in for the Android IDE's layout component registrar (com.android.tools.idea.uibuilder.model):
// the stand-in layout model keeps no components.
package com.android.tools.idea.uibuilder.model

object NlComponentRegistrar
