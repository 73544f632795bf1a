/*
 * Holds two fixed pieces of row content for a tool-call entry: a failure title built from the
 * preview tool icon and a localized message, and an in-progress line with a spinner, an 8 dp gap
 * and localized status text.
 */
package com.android.studio.ml.designer.compose.preview.agents.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.components.agent.ToolIconAndTitle
import com.google.aiplugin.agents.icons.AgentCoreIconsCompose
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Text

/**
 * Each lambda is a val of an object, so it is built once and the same instance is reused; both
 * take a RowScope receiver, so callers must invoke them inside a Row.
 */
internal object ComposableSingletonsShowInMemoryComposePreviewToolRendererKt {
    // Title row shown when rendering the preview failed
    val renderFailedTitle: @Composable RowScope.() -> Unit = {
        ToolIconAndTitle(
            AgentCoreIconsCompose.ToolCalls.Preview,
            SmlBundle.message("sml.studiobot.timeline.agent.tool.showInMemoryComposePreview.error.renderFailedTitle"),
            true,
        )
    }

    // Row shown while the preview is being rendered
    val renderInProgress: @Composable RowScope.() -> Unit = {
        CircularProgressIndicator()
        Spacer(Modifier.width(8.dp))
        Text(SmlBundle.message("sml.studiobot.render.toolcall.status.inprogress"))
    }
}
