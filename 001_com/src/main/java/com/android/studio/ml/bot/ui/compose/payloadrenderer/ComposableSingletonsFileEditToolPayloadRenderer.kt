package com.android.studio.ml.bot.ui.compose.payloadrenderer

import androidx.compose.runtime.Composable
import com.android.studio.ml.SmlBundle
import org.jetbrains.jewel.ui.component.Text

/** Label content for the action that opens the edited file's diff in the editor. */
internal val openInEditorText: @Composable () -> Unit = {
  Text(SmlBundle.message("sml.studiobot.timeline.agent.tool.singleFileEdit.diff.openInEditor"))
}
