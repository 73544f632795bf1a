/*
 * Renders a settings block that shows which Google Cloud project is selected and lets the user
 * change it. The selected id comes from the shared GcpSelectionManager instance as Compose state,
 * so the displayed text follows whatever that manager emits. Clicking the bordered box opens
 * GcpProjectSelectionDialog, seeded with the current id. A non-null choice is handed back to the
 * manager through updateProjectInSettings, closing the loop between dialog, manager and display.
 */
package com.android.studio.ml.enterprise.settings.modelproviders

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.enterprise.GiasEnterpriseBundle
import com.android.studio.ml.onboarding.common.cloud.GcpProjectSelectionDialog
import com.android.studio.ml.onboarding.common.cloud.GcpSelectionManager
import com.google.tools.intellij.aiplugin.util.cloudProjectFromProjectId
import com.intellij.openapi.project.Project
import org.jetbrains.jewel.foundation.ExperimentalJewelApi
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

@Composable
@OptIn(ExperimentalJewelApi::class)
internal fun GeminiGcpProjectSelectionPanel(
  project: Project,
  modifier: Modifier = Modifier,
) {
  val selectionManager = GcpSelectionManager.getInstance()
  // The flow is observed while this composable is in the composition. A null value means no
  // project is chosen, and drives both the placeholder text and its dimmed color below.
  val selectedProjectId by selectionManager.selectedProjectId.collectAsState()

  Column(modifier.fillMaxWidth().wrapContentHeight()) {
    Text(
      text = GiasEnterpriseBundle.message("sml.gcp.project.selection.settings.title"),
      color = JewelTheme.globalColors.text.normal,
      style = JewelTheme.defaultTextStyle,
    )
    Spacer(Modifier.height(4.dp))
    // The whole box is one click target, marked as a button for accessibility and given a hand
    // cursor. Padding comes last in the chain, so it sits inside the border and clickable area
    // rather than outside them. Cancelling the dialog yields null, and the ?.let then leaves the
    // stored setting untouched.
    Box(
      modifier =
        Modifier.fillMaxWidth()
          .heightIn(min = 28.dp)
          .background(
            JewelTheme.globalColors.panelBackground,
            RoundedCornerShape(4.dp),
          )
          .border(
            1.dp,
            JewelTheme.globalColors.borders.normal,
            RoundedCornerShape(4.dp),
          )
          .clickable(onClick = {
            GcpProjectSelectionDialog.showAndGetSelection(
              project,
              setGenaiApiCustomScope = true,
              initialProjectSelection = cloudProjectFromProjectId(selectedProjectId),
            )?.let { selectionManager.updateProjectInSettings(it) }
          })
          .pointerHoverIcon(PointerIcon.Hand)
          .semantics { role = Role.Button }
          .padding(horizontal = 6.dp),
      contentAlignment = Alignment.CenterStart,
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the id all the width the arrow does not use, keeping the arrow pinned
        // at the right edge. With maxLines = 1, a long project id stays on a single line instead
        // of growing the box.
        Text(
          text =
            selectedProjectId
              ?: GiasEnterpriseBundle.message(
                "sml.gcp.project.selection.settings.placeholder"
              ),
          modifier = Modifier.weight(1f),
          color =
            if (selectedProjectId == null) {
              JewelTheme.globalColors.text.disabled
            } else {
              JewelTheme.globalColors.text.normal
            },
          maxLines = 1,
          style = JewelTheme.defaultTextStyle,
        )
        // The tooltip wraps only the arrow glyph, so hovering over the project id text shows no
        // hint.
        Tooltip({ Text(GiasEnterpriseBundle.message("message.changeProject")) }) {
          Text("▾", color = JewelTheme.globalColors.text.normal)
        }
      }
    }
    Spacer(Modifier.height(4.dp))
    // The explanatory note uses a smaller font and the disabled text color to set it apart from
    // the title and the selectable value above.
    Text(
      text =
        GiasEnterpriseBundle.message("sml.gcp.project.selection.settings.description"),
      fontSize = 11.sp,
      lineHeight = 14.sp,
      color = JewelTheme.globalColors.text.disabled,
      modifier = Modifier.fillMaxWidth(),
      style = JewelTheme.defaultTextStyle,
    )
  }
}
