/*
 * Holds two fixed composable row contents for a tool-call renderer: a spinner with an in-progress
 * label, and a preview icon with a failure title.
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

object ComposableSingletonsShowInMemoryComposePreviewToolRenderer {
  /**
   * Typed as a RowScope extension, so it can only be called inside a Row, where the spinner, gap
   * and label sit side by side.
   */
  internal val inProgressLambda: @Composable RowScope.() -> Unit =
    @Composable {
      CircularProgressIndicator()
      Spacer(Modifier.width(8.dp))
      Text(SmlBundle.message("sml.studiobot.render.toolcall.status.inprogress"))
    }

  internal val renderFailedLambda: @Composable RowScope.() -> Unit =
    @Composable {
      // Setting showErrorIcon to true marks this title as a failure state.
      ToolIconAndTitle(
        icon = AgentCoreIconsCompose.ToolCalls.preview,
        title = SmlBundle.message("sml.studiobot.timeline.agent.tool.showInMemoryComposePreview.error.renderFailedTitle"),
        showErrorIcon = true,
      )
    }
}
