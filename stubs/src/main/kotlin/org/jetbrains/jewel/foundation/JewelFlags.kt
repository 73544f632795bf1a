// Stand-in for Jewel's switches (org.jetbrains.jewel.foundation.JewelFlags) and the host component
// local (LocalComponent) and opt-in marker that the plug-in's Compose UI reads.
package org.jetbrains.jewel.foundation

import androidx.compose.runtime.staticCompositionLocalOf
import java.awt.Component

object JewelFlags {
  /** Popups draw their own shadow and border when this is on; the stand-in uses Compose's popups. */
  var useCustomPopupRenderer: Boolean = System.getProperty("jewel.customPopupRender")?.toBoolean() ?: false
}

/** The Swing component that hosts the composition. */
val LocalComponent = staticCompositionLocalOf<javax.swing.JComponent> { error("No host component: the composition is not in a Compose panel") }

@RequiresOptIn("A Jewel API that may change.")
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalJewelApi
