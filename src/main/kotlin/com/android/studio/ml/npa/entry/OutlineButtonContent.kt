/*
 * Supplies the fixed Get started label used as the content of the not-ready pages' outline button.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.ui.component.Text

/** The text of the not-ready pages' button, which opens the getting-started page. */
@Composable
internal fun OutlineButtonContent(modifier: Modifier = Modifier) {
  Text("Get started", modifier = modifier)
}
