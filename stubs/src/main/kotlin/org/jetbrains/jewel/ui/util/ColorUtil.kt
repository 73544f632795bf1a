// Stand-in for Jewel's colour helper (org.jetbrains.jewel.ui.util.isDark).
package org.jetbrains.jewel.ui.util

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** True for a colour dark enough to want light text on it. */
fun Color.isDark(): Boolean = luminance() < 0.5f
