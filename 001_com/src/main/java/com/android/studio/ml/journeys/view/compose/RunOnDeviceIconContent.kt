/*
 * Draws the 16dp run-on-device toolbar icon inside a box, grayed out when disabled.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import icons.StudioIconsCompose
import org.jetbrains.jewel.ui.component.Icon

/** Content for rendering the "Run on Device" icon button. */
@Composable
internal fun BoxScope.RunOnDeviceIconContent(enabled: Boolean) {
  Icon(
    modifier = Modifier.size(16.dp),
    key = StudioIconsCompose.Compose.Toolbar.runOnDevice,
    contentDescription = "Run Journey",
    tint = if (enabled) Color.Unspecified else Color.Gray,
  )
}
