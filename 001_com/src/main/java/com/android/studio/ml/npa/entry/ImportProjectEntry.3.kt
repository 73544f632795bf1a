/*
 * Builds two Compose pieces for the project entry: an Attach button that opens a popup menu, and a
 * wrapping row of skill attachments. The menu's open state lives in a remembered MutableState.
 * That state is handed to helper methods declared in other parts of the class, which read it,
 * write it and fill the menu. The skill row's content is likewise drawn by a helper that receives
 * the FlowRow scope.
 */
package com.android.studio.ml.npa.entry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.tools.idea.npw.project.ChooseAndroidProjectEntry
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.PopupMenu
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

// Members used here and declared in other parts of the class:
//   private fun attachMenuLambda1(isExpanded: MutableState<Boolean>): Boolean
//   private fun attachMenuLambda2(isExpanded: MutableState<Boolean>, value: Boolean)
//   private fun attachMenuLambda31(isExpanded: MutableState<Boolean>, it: InputMode): Boolean
//   private fun attachMenuLambda32(items: List<AttachMenuItem>, isExpanded: MutableState<Boolean>, scope: MenuScope)
//   @Composable private fun textAreaSkillAttachmentsLambda1(skills: List<UserSkillAttachment>, onRemoveSkill: (Int) -> Unit, scope: FlowRowScope)
//   private class AttachMenuItem
@Suppress("UnstableApiUsage")
class ImportProjectEntry(
) : ChooseAndroidProjectEntry {

    @Composable
    private fun AttachMenu(
            items: List<AttachMenuItem>
    ) {
        // remember keeps the state across recompositions, and it starts at false, so the popup is
        // hidden on first display.
        val isExpanded = remember { mutableStateOf(false) }
        Box(
            contentAlignment = Alignment.TopStart
        ) {
            // The click passes the negation of attachMenuLambda1's result to attachMenuLambda2, so
            // each press flips the state that decides whether the popup is shown.
            IconActionButton(
                key = AllIconsKeys.General.Add,
                contentDescription = "Attach",
                onClick = {
                    attachMenuLambda2(isExpanded, !attachMenuLambda1(isExpanded))
                },
                modifier = Modifier.testTag("ImportProjectAttachButton")) {
                Text("Attach")
            }
            // The PopupMenu is composed only while attachMenuLambda1 returns true. When it returns
            // false, the popup leaves composition entirely.
            if(attachMenuLambda1(isExpanded)) {
                PopupMenu(
                    onDismissRequest = { attachMenuLambda31(isExpanded, it) },
                    horizontalAlignment = Alignment.Start,
                ) {
                    // this is the MenuScope, which the helper needs to add menu entries.
                    attachMenuLambda32(items, isExpanded, this)
                }
            }
        }
    }

    @Composable
    private fun TextAreaSkillAttachments(
        skills: List<UserSkillAttachment>,
        onRemoveSkill: (Int) -> Unit,
        modifier: Modifier = Modifier) {
        // An empty list emits nothing, so no tagged, full-width row is left on screen.
        if(skills.isNotEmpty()) {
            // The caller's modifier comes first, and then the test tag and full width are added.
            // Items keep a 4.dp gap both across and between wrapped lines.
            FlowRow(
                modifier = modifier
                    .testTag("SkillAttachments")
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)) {
                textAreaSkillAttachmentsLambda1(skills, onRemoveSkill, this)
            }
        }
    }
}
